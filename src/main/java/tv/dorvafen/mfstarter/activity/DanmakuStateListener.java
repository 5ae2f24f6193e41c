package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.a.d.a_2;
import master.flame.danmaku.danmaku.model.c;
import master.flame.danmaku.danmaku.model.e;

class DanmakuStateListener
		implements a_2 {
	final PlayerActivity activity;

	DanmakuStateListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void bg() {
		this.activity.danmakuView.start();
	}

	@Override
	public void b(e danmakuTimer) {
	}

	@Override
	public void bh() {
	}

	@Override
	public void i(c danmaku) {
	}
}
