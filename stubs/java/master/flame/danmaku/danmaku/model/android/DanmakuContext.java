// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The settings a view renders with, and the factory of comments.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Typeface;

import java.util.Map;

public class DanmakuContext {
    public final DanmakuFactory mDanmakuFactory = new DanmakuFactory();
    public Typeface typeface;
    public int style;
    public float[] styleValues;
    public boolean duplicateMerging;
    public float scrollSpeedFactor = 1.0f;
    public float textScale = 1.0f;
    public float transparency = 1.0f;
    public SpannedCacheStuffer cacheStuffer;
    public Map<Integer, Integer> maxLines;
    public Map<Integer, Boolean> preventOverlapping;

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public DanmakuContext setDanmakuStyle(int style, float... values) {
        this.style = style;
        this.styleValues = values;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean duplicateMerging) {
        this.duplicateMerging = duplicateMerging;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float scrollSpeedFactor) {
        this.scrollSpeedFactor = scrollSpeedFactor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float textScale) {
        this.textScale = textScale;
        return this;
    }

    public DanmakuContext setDanmakuTransparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public DanmakuContext setCacheStuffer(SpannedCacheStuffer cacheStuffer, Object proxy) {
        // proxy is dropped here; the library hands it to the stuffer, which calls it around the
        // drawing of a comment.
        this.cacheStuffer = cacheStuffer;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> preventOverlapping) {
        this.preventOverlapping = preventOverlapping;
        return this;
    }
}
