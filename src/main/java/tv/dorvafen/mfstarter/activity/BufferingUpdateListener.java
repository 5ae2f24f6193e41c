/*
 * Writes each buffering percentage reported by the media player into the player activity's
 * retryDelay field, reaching the activity through the prepared listener.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;

class BufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    final PlayerPreparedListener preparedListener;

    BufferingUpdateListener(PlayerPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        this.preparedListener.playerActivity.retryDelay = percent;
    }
}
