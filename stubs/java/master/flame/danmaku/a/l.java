// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The comment view; a_2 is its click listener.
package master.flame.danmaku.a;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.c;

public interface l {
    interface a_2 {
        void a(master.flame.danmaku.danmaku.model.l danmakus);

        void j(c danmaku);
    }

    void a(d.a_2 callback);

    void a(a_2 listener);

    /** prepares with the parser's comments and the context; the callback's bg() follows */
    void a(master.flame.danmaku.danmaku.a.a_2 parser, DanmakuContext context);

    /** seeks to ms */
    void a(Long ms);

    /** adds a comment */
    void a(c danmaku);

    /** shows the frame rate */
    void n(boolean show);

    /** uses a drawing cache */
    void m(boolean enabled);

    /** prepared */
    boolean aW();

    void start();

    void pause();

    void resume();

    boolean isPaused();

    void show();

    void hide();

    boolean isShown();

    /** removes every comment; true also those on screen */
    void i(boolean removeShown);

    /** the current time, ms */
    long bc();

    void release();
}
