/*
 * Called once the video is ready. It clears the view background, marks the activity as playing and
 * schedules message 14 after one second. It then fills the bridge with duration, position and a
 * rate of 1.0, sends loadedmetadata, and only after that attaches the seek and buffering listeners
 * to this player.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    final PlayerActivity playerActivity;

    PlayerPreparedListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d("MFPlay-Splash", "onPrepared is reached");
        this.playerActivity.videoView.setBackgroundColor(0);
        this.playerActivity.playing = true;
        this.playerActivity.handler.sendEmptyMessageDelayed(14, 1000);
        PlayerActivity.videoBridge.setDuration(this.playerActivity.videoView.getDuration());
        PlayerActivity.videoBridge.setCurrentTime(this.playerActivity.videoView.getCurrentPosition());
        PlayerActivity.videoBridge.setPlaybackRate(1.0d);
        PlayerActivity.videoBridge.notifyEvent("loadedmetadata", "Media is LOADEDMETADATA");
        // Both listeners reach the activity through this listener. They are attached to this
        // player instance only when it prepares.
        mp.setOnSeekCompleteListener(new SeekCompleteListener(this));
        mp.setOnBufferingUpdateListener(new BufferingUpdateListener(this));
    }
}
