/*
 * Runs when playback completes: clears the video bridge's URL and metadata, marks the activity as
 * not playing, sends the ended event and posts message 8.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayerActivity playerActivity;

    PlayerCompletionListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("MFPlay-Splash", "onCompletion is reached");
        PlayerActivity.videoBridge.setUrl(null);
        PlayerActivity.videoBridge.setMetadata(null);
        this.playerActivity.playing = false;
        // The bridge is cleared before ended is sent, so handlers of that event already see no URL
        // or metadata.
        PlayerActivity.videoBridge.notifyEvent("ended", "Media ENDED");
        this.playerActivity.handler.sendEmptyMessage(8);
    }
}
