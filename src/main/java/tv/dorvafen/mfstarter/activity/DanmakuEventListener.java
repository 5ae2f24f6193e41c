/*
 * Drawing callback for the transparent activity's danmaku view. Its only job is to start the view
 * once the view reports it is ready.
 */
package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

class DanmakuEventListener implements DrawHandler.Callback {
    final TransparentActivity transparentActivity;

    DanmakuEventListener(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    /**
     * Starts the danmaku view once it is prepared; the other three callbacks do nothing.
     */
    @Override
    public void prepared() {
        // danmakuView is read from the activity when the callback fires, so the field must be set
        // before preparation finishes.
        this.transparentActivity.danmakuView.start();
    }

    /**
     * Timer updates are ignored, so the danmaku clock is never adjusted here.
     */
    @Override
    public void updateTimer(DanmakuTimer timer) {
    }

    @Override
    public void danmakuShown(BaseDanmaku danmaku) {
    }

    @Override
    public void drawingFinished() {
    }
}
