package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.utils.Logger;

class DanmakuPreparedListener implements master.flame.danmaku.a.d.a_2 {
	final FloatingService service;
	DanmakuPreparedListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void bg() {
		Logger.info("MFLink-FloatingService", "danmaku view prepared");
		service.danmakuView.start();
		if (!FloatingService.pendingShowDanmaku || service.danmakuStatusFromServer == 0) {
			service.hideDanmaku();
			FloatingService.pendingShowDanmaku = true;
		}
	}
	@Override
	public void bh() {
	}
	@Override
	public void b(master.flame.danmaku.danmaku.model.e danmakus) {
	}
	@Override
	public void i(master.flame.danmaku.danmaku.model.c danmu) {

	}
}
