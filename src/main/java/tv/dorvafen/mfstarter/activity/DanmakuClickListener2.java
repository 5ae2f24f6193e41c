package tv.dorvafen.mfstarter.activity;

import android.util.Log;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

class DanmakuClickListener2
		implements IDanmakuView.OnDanmakuClickListener {
	final PlayerActivity activity;

	DanmakuClickListener2(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDanmakuClick(IDanmakus danmakuShownLists) {
		Log.d("DFM", "onDanmakuClick danmakus size:" + danmakuShownLists.size());
	}

	@Override
	public void onDanmakuClick(BaseDanmaku danmaku) {
		Log.d("DFM", "onDanmakuClick text:" + danmaku.text);
	}
}
