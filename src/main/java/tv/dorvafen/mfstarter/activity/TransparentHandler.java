/*
 * Handler for the transparent activity that acts only on message 0. It sets the video view to
 * INVISIBLE (4), which hides the view but keeps its layout space, unlike GONE. A null view or any
 * other code does nothing.
 */
package tv.dorvafen.mfstarter.activity;

import android.os.Handler;
import android.os.Message;

class TransparentHandler extends Handler {
    final TransparentActivity transparentActivity;

    TransparentHandler(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (this.transparentActivity.videoView != null) {
                    this.transparentActivity.videoView.setVisibility(4);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
