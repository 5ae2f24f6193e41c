/*
 * Handles media errors by either giving up or replaying the same video path. It retries only while
 * retryCount is positive and the last attempt started within the past 10 seconds. Otherwise it
 * clears the bridge, sends an error event, shows a long toast except on Domy devices, and posts
 * message 8.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    final PlayerActivity playerActivity;

    PlayerErrorListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MFPlay-Splash", "OnErrorListener.onError(): VideoView encountered an error, what: " + what + ", extra: " + extra);
        this.playerActivity.playing = false;
        long duration = System.currentTimeMillis();
        Log.d("MFPlay-Splash", "current time:" + duration + ", start time:" + this.playerActivity.startTime);
        // Example: the attempt started at 1000, the error comes at 5000 and retryCount is 2. The
        // gap of 4000 ms is within the limit, so it retries, drops the count to 1 and moves
        // startTime to 5000. An error at 20000 would exceed 10000 and give up whatever the count.
        if (duration - this.playerActivity.startTime > 10000 || this.playerActivity.retryCount <= 0) {
            PlayerActivity.videoBridge.setUrl(null);
            PlayerActivity.videoBridge.setMetadata(null);
            PlayerActivity.videoBridge.notifyEvent("error", "Media ERROR");
            if (!MfLinkUtils.isDomyDevice()) {
                Toast.makeText(PlayerActivity.mContext, R.string.play_error, 1).show();
            }
            this.playerActivity.handler.sendEmptyMessage(8);
        } else {
            Log.d("MFPlay-Splash", "try again, try time:" + this.playerActivity.retryCount);
            PlayerActivity playerActivity = this.playerActivity;
            playerActivity.retryCount--;
            // startTime is reset so each retry gets its own 10-second window.
            this.playerActivity.startTime = duration;
            this.playerActivity.setVideoPath(this.playerActivity.videoPath);
            // If the restart throws, ended with "Media STOPPED" is sent and message 8 is posted.
            // No error event or toast is shown.
            try {
                this.playerActivity.videoView.start();
            } catch (IllegalStateException e) {
                Log.e("MFPlay-Splash", "videoview start failed!");
                e.printStackTrace();
                PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                this.playerActivity.handler.sendEmptyMessage(8);
            } catch (Exception e2) {
                Log.e("MFPlay-Splash", "videoview start failed!");
                e2.printStackTrace();
                PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                this.playerActivity.handler.sendEmptyMessage(8);
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        return true;
    }
}
