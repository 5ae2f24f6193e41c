/*
 * Starts the player activity's danmakuView as soon as the danmaku engine reports it is prepared.
 * The timer, drawing-finished and danmaku-shown callbacks are accepted and ignored.
 */
package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

class DanmakuStateListener
		implements DrawHandler.Callback {
	final PlayerActivity activity;

	DanmakuStateListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void prepared() {
		this.activity.danmakuView.start();
	}

	@Override
	public void updateTimer(DanmakuTimer danmakuTimer) {
	}

	@Override
	public void drawingFinished() {
	}

	@Override
	public void danmakuShown(BaseDanmaku danmaku) {
	}
}
