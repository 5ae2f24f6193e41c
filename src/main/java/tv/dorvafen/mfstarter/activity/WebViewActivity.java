/*
 * Full-screen browser that loads the URL from the launching intent's data, or a fixed home page
 * when there is none, with JavaScript enabled and page loads handled by WebViewUrlClient. The back
 * key steps through the page history before closing the screen.
 */
package tv.dorvafen.mfstarter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.utils.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends Activity {
	private WebView webView;

    private static String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

	private void init() {
		webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		
        String url = getUrlFromIntent(getIntent());
        // Absent or empty intent data falls back to the fixed home URL.
        url = (url == null || url.isEmpty()) ? "http://www.vendor.example/" : url;
        
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewUrlClient(this));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("MFPlay-Webview", "WebViewActivity is running");
		Logger.d("MFPlay-Webview", "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_layout);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through history first. With no history the activity finishes and the key
			// still passes to the superclass.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
