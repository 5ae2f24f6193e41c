// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The settings a view renders with, and the factory of comments.
package master.flame.danmaku.danmaku.model.android;

import android.graphics.Typeface;

import java.util.Map;

import master.flame.danmaku.danmaku.model.c;

public class DanmakuContext {
    public static class Factory {
        /** A new comment of the type, or null for a type the renderer lacks. */
        public c D(int type) {
            return type == 1 || (type >= 4 && type <= 7) ? new c(type) : null;
        }
    }

    public final Factory hQ = new Factory();
    public Typeface typeface;
    public int style;
    public float[] styleValues;
    public boolean duplicateMerging;
    public float scrollSpeedFactor = 1.0f;
    public float textScale = 1.0f;
    public float transparency = 1.0f;
    public i cacheStuffer;
    public Map<Integer, Integer> maxLines;
    public Map<Integer, Boolean> preventOverlapping;

    public static DanmakuContext cg() {
        return new DanmakuContext();
    }

    public DanmakuContext b(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public DanmakuContext b(int style, float... values) {
        this.style = style;
        this.styleValues = values;
        return this;
    }

    public DanmakuContext q(boolean duplicateMerging) {
        this.duplicateMerging = duplicateMerging;
        return this;
    }

    public DanmakuContext j(float scrollSpeedFactor) {
        this.scrollSpeedFactor = scrollSpeedFactor;
        return this;
    }

    public DanmakuContext i(float textScale) {
        this.textScale = textScale;
        return this;
    }

    public DanmakuContext h(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public DanmakuContext a(i cacheStuffer, Object proxy) {
        this.cacheStuffer = cacheStuffer;
        return this;
    }

    public DanmakuContext a(Map<Integer, Integer> maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public DanmakuContext b(Map<Integer, Boolean> preventOverlapping) {
        this.preventOverlapping = preventOverlapping;
        return this;
    }
}
