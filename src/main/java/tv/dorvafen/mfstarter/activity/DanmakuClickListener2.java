package tv.dorvafen.mfstarter.activity;

import android.util.Log;

import master.flame.danmaku.a.l.a_2;
import master.flame.danmaku.danmaku.model.c;
import master.flame.danmaku.danmaku.model.l;

class DanmakuClickListener2
		implements a_2 {
	final PlayerActivity activity;

	DanmakuClickListener2(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void a(l danmakuShownLists) {
		Log.d("DFM", "onDanmakuClick danmakus size:" + danmakuShownLists.size());
	}

	@Override
	public void j(c danmaku) {
		Log.d("DFM", "onDanmakuClick text:" + danmaku.text);
	}
}
