/*
 * Finishes the player activity when a broadcast with action mflink.action.stop_nativeplayer
 * arrives, logging before and after the finish call. Broadcasts with any other action are ignored.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//s 播放界面停止广播处理器 s//
class StopBroadcastReceiver extends BroadcastReceiver {
    final PlayerActivity activity;

    StopBroadcastReceiver(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("mflink.action.stop_nativeplayer".equals(intent.getAction())) {
            Log.d("MFPlay-Splash", "Ready to call finish!!!");
            this.activity.finish();
            Log.d("MFPlay-Splash", "End to call finish!!!");

            Log.i("MFPlay-Splash", "onReceive! Exit");
        }
    }
}
