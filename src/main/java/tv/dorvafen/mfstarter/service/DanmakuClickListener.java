package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.utils.Logger;

class DanmakuClickListener implements master.flame.danmaku.a.l.a_2 {
	final FloatingService service;
	DanmakuClickListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void a(master.flame.danmaku.danmaku.model.l danmakus) {
		Logger.debug("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
	}
	@Override
	public void j(master.flame.danmaku.danmaku.model.c danmu) {
		Logger.debug("DFM", "onDanmakuClick text:" + danmu.text);
	}
}
