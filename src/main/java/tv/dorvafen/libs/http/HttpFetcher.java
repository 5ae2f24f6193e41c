package tv.dorvafen.libs.http;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * 带进度的http 文件下载
 */
public class HttpFetcher {
    static final String TAG = HttpFetcher.class.getSimpleName();

    /**
     * Sends a GET request for url; the response is handled for filePath and progress goes to listener.
     * @param url
     * @param filePath
     * @param request
     * @param listener
     */
    public static void get(String url, String filePath, HttpClient.Request request, ProgressCallback listener) {
        // Two handlers go to the same request: FileResponseHandler owns the file at filePath, and
        // ResponseHandler only reports the declared length to listener.
        HttpClient.send("GET", url, request, false, null, new FileResponseHandler(url, filePath, listener), new ResponseHandler(listener, url));
    }

    /**
     * Progress can arrive with a null cache file and downloaded -1, before any bytes are counted.
     */
    public interface ProgressCallback {
        void onProgress(String url, File cache, long downloaded, long total, HttpURLConnection conn);
        boolean isCancelled();
        void onFinished(boolean success);
    }
}
