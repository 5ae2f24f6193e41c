/*
 * Opens one HttpURLConnection per send, waits for the status code and hands the same stream to
 * headerHandler and then bodyHandler; whatever the first reads, the second does not see. The
 * stream is closed and the connection disconnected in finally blocks, even when a handler throws.
 */
package tv.dorvafen.libs.http;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A small HTTP client over HttpURLConnection: one request, whose response (the body, or the error
 * body for an error status) goes first to the header handler, told before the body is read, then to
 * the body handler.
 */
public class HttpClient {
    static final String TAG = HttpClient.class.getSimpleName();

    public interface Callback {
        void onResponse(HttpURLConnection connection, InputStream is);
    }

    /** What a request carries besides its method and url. */
    public static class Request {
        /**
         * Used for both the connect and the read timeout, 15 s each; a null Request keeps the
         * platform defaults.
         */
        public int timeoutMs = 15000;
    }

    /** Sends the request (body unused) and returns the response's status code, or -1 when no response came. */
    public static int send(String method, String url, Request request, boolean followRedirects, String body,
                           Callback bodyHandler, Callback headerHandler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setInstanceFollowRedirects(followRedirects);
            if (request != null) {
                connection.setConnectTimeout(request.timeoutMs);
                connection.setReadTimeout(request.timeoutMs);
            }
            // The request goes out here; a refused or timed-out connection throws, and send
            // returns -1.
            int code = connection.getResponseCode();
            // From 400 on, the body is the error stream, which can be null, so handlers must check
            // is.
            InputStream is = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            try {
                if (headerHandler != null) {
                    headerHandler.onResponse(connection, is);
                }
                if (bodyHandler != null) {
                    bodyHandler.onResponse(connection, is);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // The status code is returned whatever the handlers did with the body.
            return code;
        } catch (IOException e) {
            Log.w(TAG, method + " " + url + " failed: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
