/*
 * Dialog button handler that cancels the dialog and then clears the service's updateDialog field,
 * so the service stops holding a dismissed dialog.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class ClearPendingListener implements DialogInterface.OnClickListener {
    final MFStarterService service;

    ClearPendingListener (MFStarterService starterService) {
        service = starterService;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        service.updateDialog = null;
    }
}
