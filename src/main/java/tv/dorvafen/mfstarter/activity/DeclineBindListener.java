/*
 * No button of the bind dialog: closes it and tells the phone's user through
 * MainActivity.isAllowed that the binding was refused.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import tv.dorvafen.mfstarter.listener.RongIMManager;

class DeclineBindListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    /**
     * The IM user id of the phone that asked, which is also where the refusal is sent.
     */
    final String bindUserId;

    DeclineBindListener(MainActivity mainActivity, String bindUserId) {
        this.mainActivity = mainActivity;
        this.bindUserId = bindUserId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports false for the item without adding a bound user, unlike the confirm listener.
        dialog.cancel();
        this.mainActivity.isAllowed(RongIMManager.getInstance().getUserId(), this.bindUserId, false);
    }
}
