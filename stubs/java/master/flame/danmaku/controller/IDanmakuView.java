// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The comment view; OnDanmakuClickListener is its click listener.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public interface IDanmakuView {
    interface OnDanmakuClickListener {
        void onDanmakuClick(IDanmakus danmakus);

        void onDanmakuClick(BaseDanmaku latest);
    }

    void setCallback(DrawHandler.Callback callback);

    void setOnDanmakuClickListener(OnDanmakuClickListener listener);

    /** prepares with the parser's comments and the context; the callback's prepared() follows */
    void prepare(BaseDanmakuParser parser, DanmakuContext context);

    /** seeks to ms */
    void seekTo(Long ms);

    void addDanmaku(BaseDanmaku danmaku);

    void showFPS(boolean show);

    void enableDanmakuDrawingCache(boolean enabled);

    boolean isPrepared();

    void start();

    void pause();

    void resume();

    boolean isPaused();

    void show();

    void hide();

    boolean isShown();

    /** removes every comment; true also those on screen */
    void removeAllDanmakus(boolean isClearDanmakusOnScreen);

    /** the current time, ms */
    long getCurrentTime();

    void release();
}
