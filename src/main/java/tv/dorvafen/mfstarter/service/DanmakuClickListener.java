/*
 * Danmaku click callback that only logs what was clicked: the number of danmakus in a clicked
 * group, or the text of a single clicked danmaku. It changes no state.
 */
package tv.dorvafen.mfstarter.service;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

import tv.dorvafen.mfstarter.utils.Logger;

class DanmakuClickListener implements IDanmakuView.OnDanmakuClickListener {
	final FloatingService service;
	DanmakuClickListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void onDanmakuClick(IDanmakus danmakus) {
		Logger.d("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
	}
	@Override
	public void onDanmakuClick(BaseDanmaku danmu) {
		Logger.d("DFM", "onDanmakuClick text:" + danmu.text);
	}
}
