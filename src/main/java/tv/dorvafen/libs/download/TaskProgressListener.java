/*
 * Forwards fetcher progress into a FileDownloadTask by copying the cache file and byte counts into
 * the task and calling publishProgress. It also reports the task's cancellation back to the
 * fetcher.
 */
package tv.dorvafen.libs.download;

import java.io.File;
import java.net.HttpURLConnection;

import tv.dorvafen.libs.http.HttpFetcher;

class TaskProgressListener implements HttpFetcher.ProgressCallback {
    final FileDownloadTask task;

    TaskProgressListener(FileDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(String url, File cache, long current, long total, HttpURLConnection conn) {
        // Once the task is cancelled, its fields stay frozen and no more progress is published.
        if(!task.isCancelled()){
            task.file = cache;
            task.downloaded = current;
            task.total = total;
            task.publishProgress();
        }
    }

    @Override
    public void onFinished(boolean success) {
    }

    /**
     * The fetcher can read this to learn that the owning task was cancelled.
     */
    @Override
    public boolean isCancelled() {
        return task.isCancelled();
    }
}
