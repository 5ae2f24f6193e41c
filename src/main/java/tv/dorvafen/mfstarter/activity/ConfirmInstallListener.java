package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.service.BindUserManager;

/**
 * Holds the item id from the dialog that created it.
 */
class ConfirmInstallListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String itemId;

    ConfirmInstallListener(MainActivity mainActivity, String str) {
        this.mainActivity = mainActivity;
        this.itemId = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The user is bound before isAllowed is called with true.
        BindUserManager.getInstance().addBindUser(this.itemId);
        this.mainActivity.isAllowed(RongIMManager.getInstance().getUserId(), this.itemId, true);
    }
}
