// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The factory of comments.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuFactory {
    /** A new comment of the type, or null for a type the renderer lacks. */
    public BaseDanmaku createDanmaku(int type) {
        return type == 1 || (type >= 4 && type <= 7) ? new BaseDanmaku(type) : null;
    }
}
