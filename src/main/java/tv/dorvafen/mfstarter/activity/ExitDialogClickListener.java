/*
 * Dialog button handler that cancels the dialog and then finishes the hosting AlertDialogActivity,
 * so one press closes both.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final AlertDialogActivity alertDialogActivity;

    ExitDialogClickListener(AlertDialogActivity alertDialogActivity) {
        this.alertDialogActivity = alertDialogActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        this.alertDialogActivity.finish();
    }
}
