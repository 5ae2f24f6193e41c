/*
 * Broadcast receiver that finishes the Crosswalk activity on an intent with action
 * mflink.action.stop_localreceiver and ignores every other action.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StopReceiver extends BroadcastReceiver {
    final CrossWalkActivity crossWalkActivity;

    StopReceiver(CrossWalkActivity crossWalkActivity) {
        this.crossWalkActivity = crossWalkActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is the receiver of equals, so a null action compares false instead of
        // throwing.
        if ("mflink.action.stop_localreceiver".equals(intent.getAction())) {
            this.crossWalkActivity.finish();
        }
    }
}
