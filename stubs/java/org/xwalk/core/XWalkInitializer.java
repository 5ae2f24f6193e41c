// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): the runtime is the platform's
// WebView, which is always there, so initAsync reports completion on the main looper.
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XWalkInitializer {
    public interface XWalkInitListener {
        void onXWalkInitStarted();

        void onXWalkInitCancelled();

        void onXWalkInitFailed();

        void onXWalkInitCompleted();
    }

    private final XWalkInitListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onXWalkInitCompleted();
        }
    };

    public XWalkInitializer(XWalkInitListener listener, Context context) {
        this.listener = listener;
    }

    public boolean initAsync() {
        listener.onXWalkInitStarted();
        mainHandler.post(complete);
        return true;
    }

    public boolean cancelInit() {
        if (mainHandler.hasCallbacks(complete)) {
            mainHandler.removeCallbacks(complete);
            listener.onXWalkInitCancelled();
            return true;
        }
        return false;
    }
}
