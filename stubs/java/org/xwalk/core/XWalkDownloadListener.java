// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): a page's download request,
// handed on from the WebView's own listener.
package org.xwalk.core;

import android.content.Context;
import android.webkit.DownloadListener;

public abstract class XWalkDownloadListener implements DownloadListener {
    private final Context context;

    public XWalkDownloadListener(Context context) {
        this.context = context;
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
            long contentLength);
}
