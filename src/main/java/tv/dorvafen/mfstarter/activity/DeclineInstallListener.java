package tv.dorvafen.mfstarter.activity;

import android.content.DialogInterface;

import tv.dorvafen.mfstarter.listener.RongIMManager;

class DeclineInstallListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;
    final String itemId;

    DeclineInstallListener(MainActivity mainActivity, String str) {
        this.mainActivity = mainActivity;
        this.itemId = str;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reports false for the item without adding a bound user, unlike the confirm listener.
        dialog.cancel();
        this.mainActivity.isAllowed(RongIMManager.getInstance().getUserId(), this.itemId, false);
    }
}
