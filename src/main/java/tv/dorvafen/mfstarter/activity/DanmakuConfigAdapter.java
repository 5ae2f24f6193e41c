package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class DanmakuConfigAdapter
		extends BaseDanmakuParser {
	final PlayerActivity activity;

	DanmakuConfigAdapter(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected IDanmakus parse() {
		return createAndroidDisplayer();
	}

	protected Danmakus createAndroidDisplayer() {
		return new Danmakus();
	}
}
