// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): the view hands its work on to
// android.webkit.WebView, which the platform has.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XWalkView extends WebView {
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads url, or content as the page at url when content is given. */
    public void load(String url, String content) {
        getSettings().setJavaScriptEnabled(XWalkPreferences.getValue(XWalkPreferences.ENABLE_JAVASCRIPT));
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setDownloadListener(final XWalkDownloadListener listener) {
        super.setDownloadListener(listener);
    }

    /**
     * Empty here; in Crosswalk this passes the activity's result on to the view's internal
     * facilities.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
        if (intent != null && intent.getDataString() != null) {
            load(intent.getDataString(), null);
        }
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }
}
