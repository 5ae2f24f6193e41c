/*
 * Splash screen that shows the last downloaded splash image from app storage, or a built-in
 * drawable when none decodes. It publishes the application context and manifest metadata values to
 * Globals, then starts a background thread that can fetch a newer image for the next launch.
 * SplashStartRunnable is posted 10 ms after the image is set. scheduleMainStart sends message 1 to
 * splashHandler after 2 s. startMainActivity opens MainActivity and closes the splash.
 */
package tv.dorvafen.mfstarter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.ImageView;

import cn.trinea.android.common.util.FileUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.HttpRequestTask;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class SplashActivity extends Activity {
	private Handler splashHandler = new SplashHandler(this);

	
	/**
	 * Application context saved in onCreate and shared statically.
	 */
	protected static Context mContext;

	private ImageView splashImageView;
	private Bitmap splashBitmap;
	
	private String savedImagePath;
	private String cacheImagePath;

	final void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP plus finish() leaves MainActivity as the only visible screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void fetchSplashAsync() {
		new Thread(new SplashFinishRunnable(SplashActivity.this)).start();
		 
	}

	/**
	 * Returns a status code: 0 when a new image is saved, -1 with Wi-Fi off, -2 for an empty
	 * response, -3 for an empty array, -4 for a JSON error, -5 for a failed download and -999 for
	 * any other exception. It runs blocking network calls, so it belongs on the worker thread.
	 */
	final int fetchSplashImage() {
		if (!MfLinkUtils.isWifiEnabled()) {
			return -1;
		}
		// The query is concatenated onto Globals.splashUrl before formatting. That prefix must
		// therefore supply its own separator and must not contain a '%'. A null channel value
		// formats as the text "null".
		String requestUrl = String.format(Globals.splashUrl
				+ "vercode=%d&vername=%s&channel=%s&subchannel=%s&type=%s",
				MfLinkUtils.getVersionCode(), MfLinkUtils.getVersionName(), Globals.channel,
				Globals.subChannel, Globals.clientType);
		Logger.d("MFLink-Splash", "splash URL is " + requestUrl);
		
		String response = HttpRequestTask.httpGet(requestUrl);
		
		if (response == null || response.isEmpty()) {
			Logger.d("MFLink-Splash", "splash Response is null");
			return -2;
		}
		Logger.d("MFLink-Splash", "splash Response is " + response);
		
		try {
			JSONArray splashArray = (JSONArray)JSONArray.parse(response);
			if (splashArray.size() > 0) {
				// Only the first array entry's "imageUrl" is used.
				JSONObject splashJson = (JSONObject) splashArray.get(0);
				String urlString = splashJson.getString("imageUrl");
				boolean res = HttpRequestTask.downloadFile(urlString, cacheImagePath);
				if(res){
					// The image is downloaded to the cache path and moved into place only on
					// success, so a partial download never replaces the saved image.
					FileUtils.moveFile(cacheImagePath, savedImagePath);
					return 0;
				}
				else return -5;
			
			} else{
				return -3;
			}
		} catch (JSONException e) {
			Logger.i("MFLink-Splash", "get splash image failed with JSONException");
			return -4;
		} catch (Exception e) {
			Logger.i("MFLink-Splash", "get splash image failed, " + e.getMessage());
			return -999;
		}
	}

	public void scheduleMainStart() {
		if (splashHandler != null) {
			splashHandler.sendEmptyMessageDelayed(1, 2000L);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("MFLink-Splash", "onCreate start ");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Logger.d("MFLink-Splash", "onCreate setContentView 1");
		setContentView(R.layout.splash_layout);
		Logger.d("MFLink-Splash", "onCreate setContentView 2");
		splashImageView = (ImageView) findViewById(R.id.splash_bg_image);
		// cacheImagePath is a temporary download target, and savedImagePath is the persistent
		// image read at start-up.
		cacheImagePath = getCacheDir() + "/splash_bg_image_tmp";
		savedImagePath = getFilesDir() + "/splash_bg_image";

		if (new File(savedImagePath).exists()) {
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			try {
				// The image is decoded at roughly screen size. An OutOfMemoryError falls through
				// to the built-in drawable.
				splashBitmap = MfLinkUtils.decodeSampledBitmap(savedImagePath,
						displayMetrics.widthPixels, displayMetrics.heightPixels);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				splashBitmap = null;
			}
			if (splashBitmap != null) {
				Logger.d("MFLink-Splash", "set splash with downloaded image");
				splashImageView.setImageBitmap(splashBitmap);
			} else {
				Logger.d("MFLink-Splash",
						"decode bitmap failed, set splash with resouce image");
				splashImageView.setImageResource(R.drawable.splash_bg);
			}
		} else {
			Logger.d("MFLink-Splash",
					"no downloaded image, set splash with resouce image");
			splashImageView.setImageResource(R.drawable.splash_bg);
		}

		splashHandler.postDelayed(new SplashStartRunnable(this), 10L);

		mContext = getApplicationContext();
		
		// Set context for Globals
		Globals.setContext(mContext);

		try {
			PackageManager pm = getPackageManager();
			ApplicationInfo info;
			info = pm.getApplicationInfo(this.getPackageName(),
					PackageManager.GET_META_DATA);

			// A key missing from the manifest metadata leaves the matching Globals field null.
			Globals.clientType = info.metaData.getString("clienttype");
			Globals.channel = info.metaData
					.getString("leancloud");
			Globals.subChannel = info.metaData.getString("subchannel");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Started only after the Globals fields are filled, because the request URL is built from
		// them.
		fetchSplashAsync();

		Logger.d("MFLink-Splash", "onCreate end ");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (splashBitmap != null) {
			// Frees the decoded splash bitmap once the screen is gone.
			splashBitmap.recycle();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
