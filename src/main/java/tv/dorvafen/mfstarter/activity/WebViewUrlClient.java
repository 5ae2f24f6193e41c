/*
 * Web view client that loads every requested URL in the same view and returns true, so links open
 * in this WebView instead of being handed to another app.
 */
package tv.dorvafen.mfstarter.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebViewUrlClient extends WebViewClient {
    final WebViewActivity webViewActivity;

    WebViewUrlClient(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
