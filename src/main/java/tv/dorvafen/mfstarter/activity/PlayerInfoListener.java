/*
 * Mirrors MediaPlayer info events into the shared video bridge. Every call first copies the
 * current position to the bridge. Buffering start marks the activity as waiting and swaps a
 * pending message 14 for message 13. Buffering end reports playing or paused and schedules message
 * 14 two seconds later.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;
import android.util.Log;

class PlayerInfoListener implements MediaPlayer.OnInfoListener {
    final PlayerActivity playerActivity;

    PlayerInfoListener(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("MFPlay-Splash", "OnInfoListener:what[" + what + "]extra[" + extra + "]");
        PlayerActivity.videoBridge.setCurrentTime(mp.getCurrentPosition());
        switch (what) {
            // 3, 701 and 702 are MediaPlayer's MEDIA_INFO_VIDEO_RENDERING_START,
            // MEDIA_INFO_BUFFERING_START and MEDIA_INFO_BUFFERING_END. Any other code only updates
            // the time.
            case 3:
                Log.d("MFPlay-Splash", "MEDIA_INFO_VIDEO_RENDERING_START!");
                PlayerActivity.videoBridge.notifyEvent("playing", "Media is PLAYING, rendering start");
                break;
            case 701:
                Log.d("MFPlay-Splash", "MEDIA_INFO_BUFFERING_START!");
                this.playerActivity.playing = false;
                // prepared stays true until buffering ends. While it is true, SeekCompleteListener
                // leaves out its playing or paused report.
                this.playerActivity.prepared = true;
                PlayerActivity.videoBridge.notifyEvent("waiting", "Media is WAITING, buffering start");
                // Any queued message 14, such as the one posted when the player was prepared, is
                // dropped while buffering.
                this.playerActivity.handler.removeMessages(14);
                this.playerActivity.handler.sendEmptyMessage(13);
                break;
            case 702:
                Log.d("MFPlay-Splash", "MEDIA_INFO_BUFFERING_END!");
                this.playerActivity.playing = true;
                this.playerActivity.prepared = false;
                try {
                    // isPlaying distinguishes a paused player from a playing one after the buffer
                    // refills.
                    if (this.playerActivity.videoView.isPlaying()) {
                        PlayerActivity.videoBridge.notifyEvent("playing", "Media is PLAYING after buffering");
                    } else {
                        PlayerActivity.videoBridge.notifyEvent("pause", "Media is PAUSED after buffering");
                    }
                } catch (IllegalStateException e) {
                    Log.e("MFPlay-Splash", "videoview check isPlaying failed!");
                    e.printStackTrace();
                    PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                    this.playerActivity.handler.sendEmptyMessage(8);
                } catch (Exception e2) {
                    Log.e("MFPlay-Splash", "videoview check isPlaying failed!");
                    e2.printStackTrace();
                    PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
                    this.playerActivity.handler.sendEmptyMessage(8);
                }
                // Message 14 is scheduled even when the isPlaying check failed and message 8 was
                // sent.
                this.playerActivity.handler.sendEmptyMessageDelayed(14, 2000);
                break;
        }
        // Returning false reports the info event as not handled.
        return false;
    }
}
