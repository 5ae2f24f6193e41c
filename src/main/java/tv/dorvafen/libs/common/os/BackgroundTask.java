/*
 * Lets subclasses run work on the shared pool and report to the main thread: execute submits
 * doInBackground and posts its result, publishProgress posts updates, and cancel sets a flag that
 * both of these check.
 */
package tv.dorvafen.libs.common.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;

/**
 * Work that runs on AsyncExecutor's threads: doInBackground there, then onProgressUpdate and
 * onPostExecute (unless cancelled) on the main looper.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set on the caller's thread and read on the pool and main threads.
     */
    private volatile boolean cancelled;
    private Future<?> future;

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final synchronized BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        future = AsyncExecutor.EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread just before delivery, so a cancel that lands
                        // after doInBackground finished still stops onPostExecute.
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        // An update posted before a cancel still runs.
        if (!cancelled) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Before execute there is no future, so true is returned; the flag is still set, so a
        // later execute runs doInBackground but skips onPostExecute.
        return future == null || future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled;
    }
}
