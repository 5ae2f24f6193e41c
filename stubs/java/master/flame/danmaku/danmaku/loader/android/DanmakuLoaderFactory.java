// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The loader factory.
package master.flame.danmaku.danmaku.loader.android;

import master.flame.danmaku.danmaku.loader.ILoader;

public class DanmakuLoaderFactory {
    /** the tag of the XML comment format */
    public static String TAG_BILI = "bili";

    public static ILoader create(String tag) {
        return TAG_BILI.equalsIgnoreCase(tag) ? new BiliDanmakuLoader() : null;
    }
}
