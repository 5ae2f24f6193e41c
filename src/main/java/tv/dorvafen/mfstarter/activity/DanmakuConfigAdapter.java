package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.danmaku.a.a_2;
import master.flame.danmaku.danmaku.model.l;
import master.flame.danmaku.danmaku.model.android.d;

class DanmakuConfigAdapter
		extends a_2 {
	final PlayerActivity activity;

	DanmakuConfigAdapter(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected l cE() {
		return createAndroidDisplayer();
	}

	protected d createAndroidDisplayer() {
		return new d();
	}
}
