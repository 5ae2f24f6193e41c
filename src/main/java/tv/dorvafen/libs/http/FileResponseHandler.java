/*
 * Callback for HttpClient that streams a response body into a file made by createFileSafely. Each
 * chunk is written, counted and reported through onProgress, which also passes the File, since a
 * numbered sibling may be used when filePath already exists. Whatever happens, the outer finally
 * deletes the file unless the body was complete, and calls onFinished once.
 */
package tv.dorvafen.libs.http;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import tv.dorvafen.libs.common.file.SafeFileUtils;

/**
 * Writes a successful response's body to the file, reporting each chunk to the listener. An error
 * status, a cancel, a broken or short body each end with onFinished(false) and no file.
 */
class FileResponseHandler implements HttpClient.Callback {
    private final String url;
    private final String filePath;
    private final HttpFetcher.ProgressCallback listener;

    FileResponseHandler(String url, String filePath, HttpFetcher.ProgressCallback listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    public void onResponse(HttpURLConnection connection, InputStream is) {
        boolean success = false;
        File file = null;
        try {
            int code = connection.getResponseCode();
            // Only 2xx counts, so an unfollowed redirect fails too.
            if (code < 200 || code >= 300 || is == null) {
                Log.w(HttpFetcher.TAG, "download " + url + " failed with status " + code);
                return;
            }
            file = SafeFileUtils.createFileSafely(filePath);
            if (file == null) {
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown.
            long total = connection.getContentLengthLong();
            long downloaded = 0;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    // The cancel check comes after a read and before the write, so a cancelled
                    // chunk is never written; the return still closes the stream and deletes the
                    // file through the finally blocks.
                    if (listener.isCancelled()) {
                        Log.d(HttpFetcher.TAG, "download " + url + " cancelled");
                        return;
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    listener.onProgress(url, file, downloaded, total, connection);
                }
            } finally {
                out.close();
            }
            // For example, total 1000 and a stream that ends at 600 give success false, and the
            // file is deleted.
            success = total < 0 || downloaded == total;
            if (!success) {
                Log.w(HttpFetcher.TAG, "download " + url + " ended at " + downloaded + " of " + total + " bytes");
            }
        } catch (IOException e) {
            Log.w(HttpFetcher.TAG, "download " + url + " broken: " + e);
        } finally {
            if (!success && file != null) {
                SafeFileUtils.deleteQuietly(file);
            }
            listener.onFinished(success);
        }
    }
}
