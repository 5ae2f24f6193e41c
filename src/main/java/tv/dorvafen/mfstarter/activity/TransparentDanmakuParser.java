/*
 * Gives TransparentActivity's danmaku view an empty starting model that it fills at run time.
 */
package tv.dorvafen.mfstarter.activity;

import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

class TransparentDanmakuParser extends BaseDanmakuParser {
    final TransparentActivity transparentActivity;

    TransparentDanmakuParser(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    /**
     * Each call returns a new Danmakus instance, so no model is shared between calls.
     */
    @Override
    protected IDanmakus parse() {
        return newDanmakuModel();
    }

    /**
     * The one place the model is created, so a subclass can override it to start with other
     * content while parse stays unchanged.
     */
    protected Danmakus newDanmakuModel() {
        return new Danmakus();
    }
}
