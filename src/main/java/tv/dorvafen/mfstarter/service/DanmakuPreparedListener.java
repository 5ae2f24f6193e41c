/*
 * Danmaku view callback that starts rendering once the view is prepared and decides whether it
 * starts hidden; the other callbacks do nothing.
 */
package tv.dorvafen.mfstarter.service;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

import tv.dorvafen.mfstarter.utils.Logger;

class DanmakuPreparedListener implements DrawHandler.Callback {
	final FloatingService service;
	DanmakuPreparedListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void prepared() {
		Logger.i("MFLink-FloatingService", "danmaku view prepared");
		service.danmakuView.start();
		// Hides unless a show is pending and the server status is nonzero; after hiding, the
		// pending flag is set back to true.
		if (!FloatingService.pendingShowDanmaku || service.danmakuStatusFromServer == 0) {
			service.hideDanmaku();
			FloatingService.pendingShowDanmaku = true;
		}
	}
	@Override
	public void drawingFinished() {
	}
	@Override
	public void updateTimer(DanmakuTimer timer) {
	}
	@Override
	public void danmakuShown(BaseDanmaku danmu) {

	}
}
