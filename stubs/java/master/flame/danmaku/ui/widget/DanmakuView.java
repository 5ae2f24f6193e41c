// Stand-in for the bullet-comment renderer library, which no registry here serves: no drawing engine.
// The comment view of the layouts: it keeps the comments added to it, reports prepared through the callback on the
// main looper, and keeps its time and shown/paused state.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Keeps its comments in a list and its clock from the system uptime, but draws nothing, since
 * onDraw is not overridden, unlike the library's view, which renders the comments on a drawing
 * thread.
 */
public class DanmakuView extends View implements IDanmakuView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BaseDanmaku> danmakus = new ArrayList<BaseDanmaku>();
    private DrawHandler.Callback callback;
    private OnDanmakuClickListener clickListener;
    private DanmakuContext context;
    private boolean prepared;
    private boolean started;
    private boolean paused;
    /** the time at which the clock was last started or moved, and the uptime then */
    private long baseTime;
    private long baseUptime;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        this.context = context;
        parser.setDisplayer(new BaseDanmakuParser.Displayer(getResources().getDisplayMetrics().density));
        IDanmakus parsed = parser.getDanmakus();
        if (parsed instanceof List) {
            for (Object danmaku : (List<?>) parsed) {
                danmakus.add((BaseDanmaku) danmaku);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    @Override
    public void seekTo(Long ms) {
        baseTime = ms;
        baseUptime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void addDanmaku(BaseDanmaku danmaku) {
        synchronized (danmakus) {
            danmakus.add(danmaku);
        }
        invalidate();
    }

    /** The comments the view holds, in the order they came. */
    public List<BaseDanmaku> getDanmakus() {
        synchronized (danmakus) {
            return new ArrayList<BaseDanmaku>(danmakus);
        }
    }

    public DanmakuContext getConfig() {
        return context;
    }

    /**
     * Ignored here; the library's view draws a frame-rate counter when this is true.
     */
    @Override
    public void showFPS(boolean show) {
    }

    /**
     * Ignored here, unlike the library's view, which turns its drawing cache on or off.
     */
    @Override
    public void enableDanmakuDrawingCache(boolean enabled) {
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void start() {
        started = true;
        paused = false;
        baseTime = 0;
        baseUptime = SystemClock.uptimeMillis();
    }

    @Override
    public void pause() {
        if (started && !paused) {
            baseTime = getCurrentTime();
            paused = true;
        }
    }

    @Override
    public void resume() {
        if (paused) {
            paused = false;
            baseUptime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
        synchronized (danmakus) {
            if (isClearDanmakusOnScreen) {
                danmakus.clear();
            } else {
                long now = getCurrentTime();
                for (int k = danmakus.size() - 1; k >= 0; k--) {
                    if (danmakus.get(k).time > now) {
                        danmakus.remove(k);
                    }
                }
            }
        }
        invalidate();
    }

    @Override
    public long getCurrentTime() {
        if (!started || paused) {
            return baseTime;
        }
        return baseTime + SystemClock.uptimeMillis() - baseUptime;
    }

    @Override
    public void release() {
        synchronized (danmakus) {
            danmakus.clear();
        }
        prepared = false;
        started = false;
    }
}
