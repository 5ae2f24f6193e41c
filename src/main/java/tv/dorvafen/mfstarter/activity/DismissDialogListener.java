/*
 * Dialog button handler that cancels its dialog. It does nothing else and never uses its
 * MainActivity.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    DismissDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
