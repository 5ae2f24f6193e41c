// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): there is no runtime to
// download, since the platform's WebView does the work, so an update completes at once on the main looper.
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XWalkUpdater {
    public interface XWalkBackgroundUpdateListener {
        void onXWalkUpdateStarted();

        void onXWalkUpdateProgress(int percentage);

        void onXWalkUpdateCancelled();

        void onXWalkUpdateFailed();

        void onXWalkUpdateCompleted();
    }

    private final XWalkBackgroundUpdateListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            listener.onXWalkUpdateProgress(100);
            listener.onXWalkUpdateCompleted();
        }
    };

    public XWalkUpdater(XWalkBackgroundUpdateListener listener, Context context) {
        this.listener = listener;
    }

    public boolean updateXWalkRuntime() {
        listener.onXWalkUpdateStarted();
        mainHandler.post(complete);
        return true;
    }

    public boolean cancelBackgroundDownload() {
        if (mainHandler.hasCallbacks(complete)) {
            mainHandler.removeCallbacks(complete);
            listener.onXWalkUpdateCancelled();
            return true;
        }
        return false;
    }
}
