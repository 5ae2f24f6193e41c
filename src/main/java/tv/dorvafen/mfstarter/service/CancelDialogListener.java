/*
 * Dialog button handler that cancels the dialog it was clicked in, whatever button index is
 * passed.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final MFStarterService service;

    CancelDialogListener (MFStarterService starterService) {
        service = starterService;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }
}
