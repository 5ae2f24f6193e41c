/*
 * Yes button of the bind dialog: closes it, records the phone's user as bound with
 * BindUserManager, and tells that user through MainActivity.isAllowed that the binding was
 * accepted.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.service.BindUserManager;

/**
 * Holds the id of the user to bind, from the dialog that created it.
 */
class ConfirmBindListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String bindUserId;

    ConfirmBindListener(MainActivity mainActivity, String bindUserId) {
        this.mainActivity = mainActivity;
        this.bindUserId = bindUserId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The user is bound before isAllowed is called with true.
        BindUserManager.getInstance().addBindUser(this.bindUserId);
        // The TV's own IM user id goes out as "id", so the phone knows who answered.
        this.mainActivity.isAllowed(RongIMManager.getInstance().getUserId(), this.bindUserId, true);
    }
}
