/*
 * Completion listener that posts message 0 to the transparent activity's mHandler when playback
 * ends. In TransparentHandler, message 0 hides the video view.
 */
package tv.dorvafen.mfstarter.activity;

import android.media.MediaPlayer;

class TransparentCompletionListener implements MediaPlayer.OnCompletionListener {
    final TransparentActivity transparentActivity;

    TransparentCompletionListener(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.transparentActivity.mHandler.sendEmptyMessage(0);
    }
}
