// Stand-in for the bullet-comment renderer library (its shrunk build's letter names are what the code calls;
// no build under those names is served): no drawing engine. The comment view of the layouts: it keeps the comments added to it, reports
// prepared through the callback on the main looper, and keeps its time and shown/paused state.
package master.flame.danmaku.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.c;

public class DanmakuView extends View implements l {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<c> danmakus = new ArrayList<c>();
    private d.a_2 callback;
    private l.a_2 clickListener;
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
    public void a(d.a_2 callback) {
        this.callback = callback;
    }

    @Override
    public void a(l.a_2 listener) {
        this.clickListener = listener;
    }

    @Override
    public void a(master.flame.danmaku.danmaku.a.a_2 parser, DanmakuContext context) {
        this.context = context;
        parser.setDisplayer(new master.flame.danmaku.danmaku.a.a_2.Displayer(getResources().getDisplayMetrics().density));
        master.flame.danmaku.danmaku.model.l parsed = parser.parse();
        if (parsed instanceof List) {
            for (Object danmaku : (List<?>) parsed) {
                danmakus.add((c) danmaku);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                prepared = true;
                if (callback != null) {
                    callback.bg();
                }
            }
        });
    }

    @Override
    public void a(Long ms) {
        baseTime = ms;
        baseUptime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public void a(c danmaku) {
        synchronized (danmakus) {
            danmakus.add(danmaku);
        }
        invalidate();
    }

    /** The comments the view holds, in the order they came. */
    public List<c> getDanmakus() {
        synchronized (danmakus) {
            return new ArrayList<c>(danmakus);
        }
    }

    public DanmakuContext getConfig() {
        return context;
    }

    @Override
    public void n(boolean show) {
    }

    @Override
    public void m(boolean enabled) {
    }

    @Override
    public boolean aW() {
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
            baseTime = bc();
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
    public void i(boolean removeShown) {
        synchronized (danmakus) {
            if (removeShown) {
                danmakus.clear();
            } else {
                long now = bc();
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
    public long bc() {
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
