/*
 * Hosts a Crosswalk web view that loads the URL carried in the launching intent's data. Start-up
 * is asynchronous: onCreate starts the runtime initializer, and a completed init hides the
 * download panel and builds the view through initXWalkView. A failed init starts an XWalkUpdater
 * whose progress callbacks fill the download panel, and a completed update runs the initializer
 * again. A cancelled init, or a cancelled or failed update, finishes the activity. A broadcast
 * receiver for "mflink.action.stop_localreceiver" lives from onCreate to onDestroy.
 */
package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUpdater;
import org.xwalk.core.XWalkView;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.utils.Logger;

public class CrossWalkActivity extends Activity implements XWalkInitializer.XWalkInitListener,
		XWalkUpdater.XWalkBackgroundUpdateListener {
	XWalkView mXWalkView;
	XWalkInitializer xWalkInitializer;
	XWalkUpdater mXWalkUpdater;

	RelativeLayout downloadLayout;
	ProgressBar downloadProgressBar;
	TextView downloadProgressText;

	/**
	 * Registered in onCreate and unregistered in onDestroy, where it is then nulled so it is
	 * unregistered only once.
	 */
	BroadcastReceiver stopReceiver = new StopReceiver(this);
	private Handler mHandler = new CrossWalkHandler(this);

	private static String getUrlFromIntent(Intent intent) {
		return intent != null ? intent.getDataString() : null;
	}

	/**
	 * Reached only from onXWalkInitCompleted, so mXWalkView stays null until the runtime is ready.
	 */
	public void initXWalkView() {

		Logger.d("MFLink-CrossWalkActivity", "init xwalk view and load url");
		mXWalkView = (XWalkView) findViewById(R.id.crosswalk_view);
		mXWalkView
				.setResourceClient(new XWalkResourceClient(mXWalkView));
		String url = getUrlFromIntent(getIntent());
		// Absent or empty intent data falls back to the fixed home URL.
		url = (url == null || url.isEmpty()) ? "http://app.vendor.example/" : url;
		mXWalkView.load(url, null);

		XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
		mXWalkView.setDownloadListener(new CrossWalkDownloadListener(this,
				this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The lifecycle forwards in this class are skipped while mXWalkView is still null, that
		// is, before the init completes.
		if (mXWalkView != null) {
			mXWalkView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.d("MFLink-CrossWalkActivity", "oncreate");
		super.onCreate(savedInstanceState);

		// initAsync returns at once, and its outcome arrives through the XWalkInitListener
		// callbacks below. The layout and its panel views are set up next, before any of those
		// callbacks touch them.
		xWalkInitializer = new XWalkInitializer(this, this);
		xWalkInitializer.initAsync();

		setContentView(R.layout.crosswalk_layout);
		downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
		downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		downloadProgressText = (TextView) findViewById(R.id.download_progress_text);

		IntentFilter filter = new IntentFilter(
				"mflink.action.stop_localreceiver");
		// Pairs with the unregisterReceiver call in onDestroy.
		registerReceiver(stopReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		Logger.d("MFLink-CrossWalkActivity", "ondestroy");
		super.onDestroy();
		if (mXWalkView != null) {
			mXWalkView.onDestroy();
		}
		if (xWalkInitializer != null) {
			// Each helper is checked for null because it is created lazily.
			xWalkInitializer.cancelInit();
		}
		if (mXWalkUpdater != null) {
			mXWalkUpdater.cancelBackgroundDownload();
		}
		if (stopReceiver != null) {
			unregisterReceiver(stopReceiver);
			stopReceiver = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		if (mXWalkView != null) {
			mXWalkView.onNewIntent(intent);
		}
	}

	@Override
	protected void onPause() {
		Logger.d("MFLink-CrossWalkActivity", "onpause");
		super.onPause();
		if (mXWalkView != null) {
			mXWalkView.pauseTimers();
			mXWalkView.onHide();
		}
	}

	@Override
	protected void onResume() {
		Logger.d("MFLink-CrossWalkActivity", "onresume");
		super.onResume();
		if (mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onShow();
		}
	}

	@Override
	public void onXWalkInitCancelled() {
		Logger.d("MFLink-CrossWalkActivity", "XWalk init cancelled.");
		finish();
	}

	@Override
	public void onXWalkInitCompleted() {
		Logger.d("MFLink-CrossWalkActivity", "XWalk init completed.");

		// The panel is visible only if onXWalkUpdateStarted ran earlier, so a first-time
		// successful init leaves it untouched.
		if (downloadLayout.isShown()) {
			Logger.d("MFLink-CrossWalkActivity", "hide download progress");
			downloadLayout.setVisibility(View.GONE);
		}

		initXWalkView();
	}

	@Override
	public void onXWalkInitFailed() {
		Logger.d("MFLink-CrossWalkActivity", "XWalk init failed.");
		// The updater is created once and reused on later failures. onDestroy cancels its
		// background download.
		if (mXWalkUpdater == null) {
			mXWalkUpdater = new XWalkUpdater(this, this);
		}
		// The result comes back through the XWalkBackgroundUpdateListener methods of this class.
		mXWalkUpdater.updateXWalkRuntime();

	}

	@Override
	public void onXWalkInitStarted() {
		Logger.d("MFLink-CrossWalkActivity", "XWalk init started.");
	}

	@Override
	public void onXWalkUpdateCancelled() {
		Logger.d("MFLink-CrossWalkActivity", "XWalkUpdate cancelled.");
		finish();
	}

	@Override
	public void onXWalkUpdateCompleted() {
		Logger.d("MFLink-CrossWalkActivity", "XWalkUpdate completed.");

		downloadProgressText.setText(getString(R.string.xwalk_downloaded_hint));
		// Re-running the initializer sends control back to onXWalkInitCompleted, or to
		// onXWalkInitFailed and another update if it fails again.
		xWalkInitializer.initAsync();

	}

	@Override
	public void onXWalkUpdateFailed() {
		Logger.d("MFLink-CrossWalkActivity", "XWalkUpdate failed.");
		finish();
	}

	@Override
	public void onXWalkUpdateProgress(final int progress) {
		Logger.d("MFLink-CrossWalkActivity", "XWalkUpdate progress: " + progress);

		// A progress of 42 shows as "42%".
		downloadProgressText.setText(String.valueOf(progress) + "%");
	}

	@Override
	public void onXWalkUpdateStarted() {
		Logger.d("MFLink-CrossWalkActivity", "XWalkUpdate started.");

		downloadLayout.setVisibility(View.VISIBLE);
		downloadProgressText.setText("0%");
	}
}
