/*
 * Dialog button handler that cancels the dialog and clears the service's disconnectDialog
 * reference, without stopping danmaku.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
	final FloatingService service;
	DialogDismissListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		service.disconnectDialog = null;
	}
}
