package tv.dorvafen.mfstarter.service;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class AndroidDanmakuContext extends BaseDanmakuParser {
	final FloatingService service;
	AndroidDanmakuContext(FloatingService service) {
		this.service = service;
	}
	@Override
	protected IDanmakus parse() {
		return createAndroidDanmaku();
	}
	protected Danmakus createAndroidDanmaku() {
		return new Danmakus();
	}
}
