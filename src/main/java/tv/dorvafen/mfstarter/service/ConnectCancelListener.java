/*
 * Dialog button handler that closes the disconnect dialog, drops the service's reference to it and
 * stops the danmaku stream through MFStarterService.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class ConnectCancelListener implements DialogInterface.OnClickListener {
	final FloatingService service;
	ConnectCancelListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		service.disconnectDialog = null;
		// stop danmaku if disconnect
		MFStarterService.stopFlintDanmaku();
	}
}
