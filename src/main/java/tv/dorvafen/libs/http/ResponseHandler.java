/*
 * Reports a received response to the progress listener once, passing the content length as the
 * total before any file data is counted.
 */
package tv.dorvafen.libs.http;

import java.io.InputStream;
import java.net.HttpURLConnection;

class ResponseHandler implements HttpClient.Callback {
    private final HttpFetcher.ProgressCallback listener;
    private final String url;

    ResponseHandler(HttpFetcher.ProgressCallback listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onResponse(HttpURLConnection connection, InputStream is) {
        if (listener != null) {
            int length = connection.getContentLength();
            // The downloaded count is -1 and no cache file is given, and length is -1 when the
            // server sends no Content-Length.
            listener.onProgress(url, null,-1, length, connection);
        }
    }
}
