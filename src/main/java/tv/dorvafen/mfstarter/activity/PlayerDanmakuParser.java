/*
 * Gives PlayerActivity's danmaku view an empty model. Each parse builds a new, empty Danmakus, so
 * the view starts with no danmakus and no data source is read.
 */
package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class PlayerDanmakuParser
		extends BaseDanmakuParser {
	final PlayerActivity activity;

	PlayerDanmakuParser(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	protected IDanmakus parse() {
		return createAndroidDanmaku();
	}

	protected Danmakus createAndroidDanmaku() {
		return new Danmakus();
	}
}
