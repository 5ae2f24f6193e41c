/*
 * Positive button of the stop-danmaku dialog: it closes the dialog, clears the service's reference
 * to it and stops the danmaku service.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class ConfirmDisconnectListener implements DialogInterface.OnClickListener {
    final MFStarterService service;

    ConfirmDisconnectListener(MFStarterService service) {
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        service.stopDanmakuDialog = null;
        service.stopDanmakuService();
    }
}
