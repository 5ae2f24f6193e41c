/*
 * Handles seek completion for the player. It posts message 17 unless the pending key is one of 21,
 * 22, 89 or 90, and it always sends seeked to the video bridge. Unless a buffering start has set
 * prepared, it also reports whether the player is playing or paused.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;
import android.util.Log;

class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final PlayerPreparedListener preparedListener;

    SeekCompleteListener(PlayerPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("MFPlay-Splash", "onSeekComplete is reached");
        // These are Android's KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_MEDIA_REWIND and
        // KEYCODE_MEDIA_FAST_FORWARD values, so seeks from those keys skip message 17. Example:
        // pendingKeyCode 23 posts it, and 22 does not.
        if (!(this.preparedListener.playerActivity.pendingKeyCode == 21 || this.preparedListener.playerActivity.pendingKeyCode == 22 || this.preparedListener.playerActivity.pendingKeyCode == 89)) {
            if (this.preparedListener.playerActivity.pendingKeyCode != 90) {
                this.preparedListener.playerActivity.handler.sendEmptyMessage(17);
            }
        }
        PlayerActivity.videoBridge.notifyEvent("seeked", "Media SEEKED compledted");
        // While prepared is true, because buffering has started in PlayerInfoListener, the
        // buffering-end handler makes the playing or paused report instead.
        if (!this.preparedListener.playerActivity.prepared) {
            try {
                if (this.preparedListener.playerActivity.videoView.isPlaying()) {
                    PlayerActivity.videoBridge.notifyEvent("playing", "Media is PLAYING after seek");
                } else {
                    PlayerActivity.videoBridge.notifyEvent("pause", "Media is PAUSED after seek");
                }
            } catch (IllegalStateException e2) {
                Log.e("MFPlay-Splash", "videoview check isPlaying failed!");
                e2.printStackTrace();
                PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                this.preparedListener.playerActivity.handler.sendEmptyMessage(8);
            } catch (Exception e3) {
                Log.e("MFPlay-Splash", "videoview check isPlaying failed!");
                e3.printStackTrace();
                PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                this.preparedListener.playerActivity.handler.sendEmptyMessage(8);
            }
        }
    }
}
