/*
 * Gives FloatingService's danmaku view a new, empty Danmakus model on each parse, so the overlay
 * starts with no danmakus and no data source is read.
 */
package tv.dorvafen.mfstarter.service;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class EmptyDanmakuParser extends BaseDanmakuParser {
	final FloatingService service;
	EmptyDanmakuParser(FloatingService service) {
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
