/*
 * doInBackground hands the request to HttpFetcher with a TaskProgressListener bound to this task,
 * then judges the outcome from file, downloaded and total before moving or deleting the file.
 */
package tv.dorvafen.libs.download;

import android.content.Context;
import android.util.Log;

import java.io.File;

import cn.trinea.android.common.util.FileUtils;
import tv.dorvafen.libs.common.file.SafeFileUtils;
import tv.dorvafen.libs.http.HttpClient;
import tv.dorvafen.libs.http.HttpFetcher;

/**
 * Downloads the request's url to its filePath, then moves the finished file to its savePath. A
 * failed, short or cancelled download leaves neither file.
 */
class FileDownloadTask extends DownloadManager.DownloadTask {
    final DownloadManager manager;
    File file;
    long downloaded;
    long total;

    FileDownloadTask(DownloadManager outer, DownloadManager manager, Context context) {
        // DownloadTask is an inner class of DownloadManager, so its constructor must be invoked on
        // an enclosing instance.
        outer.super(context);
        this.manager = manager;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpFetcher.get(request.url, request.filePath, new HttpClient.Request(), new TaskProgressListener(this));
        // A negative total means the length was unknown, so any size is kept; otherwise the count
        // must match exactly, e.g. 600 of 1000 bytes fails and the file is deleted.
        if (!isCancelled() && file != null && file.isFile() && downloaded >= 0 && (total < 0 || downloaded == total)) {
            FileUtils.moveFile(file.getPath(), request.savePath);
            // Completion is judged by whether a file exists at savePath after the move, not by the
            // move call itself.
            setComplete(new File(request.savePath).isFile());
        } else {
            SafeFileUtils.deleteQuietly(file);
        }
        Log.d(DownloadManager.TAG, "download " + request.url + (isComplete() ? " saved to " + request.savePath : " failed"));
        return null;
    }

    void publishProgress() {
        // Exposes the inherited publishProgress, with no values, to the rest of the package.
        super.publishProgress();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        Log.d(DownloadManager.TAG, "download " + request.url + ": " + downloaded + "/" + total);
    }
}
