/*
 * Dialog button handler that only cancels the dialog. onClick never reads the MainActivity it
 * holds.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

class CancelOnlyDialogListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    CancelOnlyDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
