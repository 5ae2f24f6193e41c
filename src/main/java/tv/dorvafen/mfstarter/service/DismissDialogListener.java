/*
 * Negative button of the stop-danmaku dialog: it closes the dialog and clears the service's
 * reference to it, leaving danmaku running.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final MFStarterService service;

    DismissDialogListener(MFStarterService service) {
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        service.stopDanmakuDialog = null;
    }
}
