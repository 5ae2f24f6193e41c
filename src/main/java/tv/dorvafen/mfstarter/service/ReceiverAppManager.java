/*
 * Keeps an allow-list of receiver app ids with a version number. The list is loaded from
 * receiver_apps.json in the app's files directory at construction and replaced when updateFromJson
 * sees a higher version. An update downloads the list to receiver_apps_temp.json, parses it, swaps
 * the in-memory set and moves the temp file over the saved one. isAppAllowed treats an empty list
 * as allowing every app and the entry "all" as a wildcard.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;

import cn.trinea.android.common.util.FileUtils;

import java.io.File;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;

public class ReceiverAppManager {
	
	/**
	 * No instance is created for a null context, so getInstance returns null until it has been
	 * called once with a context.
	 */
	private static ReceiverAppManager instance = null;
	private Context mContext;
	private int mVersion;
	private String receiverAppsFile;
	private String tempAppsFile;
	private HashSet<String> receiverApps;
	private boolean initialized;
	private int counter;
	
	private ReceiverAppManager(Context context) {
		mContext = context;
		if (mContext != null) {
			receiverAppsFile = mContext.getFilesDir().getAbsolutePath() + "/receiver_apps.json";
			tempAppsFile = mContext.getFilesDir().getAbsolutePath() + "/receiver_apps_temp.json";
		}
		receiverApps = new HashSet<String>();
		mVersion = 0;
		initialized = false;
		counter = 0;
		// init runs last so that the file paths and the empty set exist before loading begins.
		init();
	}
	
	public static ReceiverAppManager getInstance(Context context) {
		if (instance == null && context != null) {
			instance = new ReceiverAppManager(context);
		}
		return instance;
	}
	
	private void init() {
		loadSavedApps();
	}
	
	/**
	 * Example: with {"all"} any non-blank id is allowed; with {"a"} only "a" is; with an empty set
	 * even null is allowed, because the empty check runs before the id check.
	 */
	public boolean isAppAllowed(String appId) {
		boolean allowed = true;
		if (receiverApps == null || receiverApps.isEmpty()) {
			return allowed;
		}
		if (appId == null || appId.trim().isEmpty()) {
			return false;
		}
		if (!receiverApps.contains("all") && !receiverApps.contains(appId)) {
			return false;
		}
		return allowed;
	}
	
	public boolean updateFromJson(JSONObject json) {
		boolean result = false;
		try {
			if (json != null) {
				// getInt and getString throw when a key is missing, and the catch then returns
				// false.
				int version = json.getInt("version");
				// An equal or older version counts as success and nothing is downloaded.
				if (version <= mVersion) {
					Logger.d("MFLink-ReceiverAppMgr", "no new version");
					result = true;
				} else {
					String url = json.getString("url");
					if (url != null && !url.isEmpty()) { 
						if (HttpRequestTask.downloadFile(url, tempAppsFile)) {
							// The downloaded file's own version is checked again against mVersion
							// before anything is replaced.
							result = updateFromFile(tempAppsFile);
						} else {
							Logger.i("MFLink-ReceiverAppMgr", "download receiver apps file failed");
						}
					} else {
						Logger.d("MFLink-ReceiverAppMgr", "download url is null or empty");
					}
				}
			}
		} catch (JSONException e) {
			Logger.i("MFLink-ReceiverAppMgr", "update receiver apps failed with JSONException");
		}
		return result;
	}
	
	private boolean updateFromFile(String fileDownloaded) {
		Logger.d("MFLink-ReceiverAppMgr", "update receiver apps with fileDownloaded:" + fileDownloaded);
		File file = new File(fileDownloaded);
		if (!file.exists()) {
			Logger.w("MFLink-ReceiverAppMgr", "update receiver apps failed, fileDownloaded does not exist.");
			return false;
		}
		String content = AppFileUtils.readFile(fileDownloaded);
		try {
			JSONObject json = new JSONObject(content);
			// A file without a version is read as 0, so it never replaces a list at version 0 or
			// above.
			int version = json.optInt("version", 0);
			if (version <= mVersion) {
				Logger.w("MFLink-ReceiverAppMgr", "no new version, do not need update");
				return true;
			}
			JSONArray appIds = json.optJSONArray("apps");
			if (appIds == null) {
				Logger.w("MFLink-ReceiverAppMgr", "no app id presented, do not update");
				return false;
			}
			// Blank entries are dropped, and the new set is filled completely before the current
			// one is cleared.
			HashSet<String> newApps = new HashSet<String>();
			for (int i = 0; i < appIds.length(); i ++) {
				String appId = appIds.optString(i, "");
				if (!appId.isEmpty()) {
					newApps.add(appId);
				}
			}
			receiverApps.clear();
			receiverApps.addAll(newApps);
			mVersion = version;
			// After the move, loadSavedApps reads the new list on the next start.
			FileUtils.moveFile(fileDownloaded, receiverAppsFile);
		} catch (JSONException e) {
			Logger.w("MFLink-ReceiverAppMgr", "update receiver apps failed, parse json error.");
			return false;
		}
		Logger.d("MFLink-ReceiverAppMgr", "update receiver apps done");
		return true;
	}
	
	private void loadSavedApps() {
		Logger.d("MFLink-ReceiverAppMgr", "get saved receiver apps from local file");
		if (receiverApps == null) {
			receiverApps = new HashSet<String>();
		}
		// Cleared first, so a missing or broken file leaves an empty set that allows every app.
		receiverApps.clear();
		if (receiverAppsFile == null || receiverAppsFile.isEmpty()) {
			Logger.w("MFLink-ReceiverAppMgr", "get saved receiver apps failed, receiver apps file is not inited.");
			return;
		}
		File file = new File(receiverAppsFile);
		if (!file.exists()) {
			Logger.w("MFLink-ReceiverAppMgr", "get saved receiver apps failed, receiver apps file does not exist.");
			return;
		}
		String content = AppFileUtils.readFile(receiverAppsFile);
		try {
			JSONObject json = new JSONObject(content);
			mVersion = json.optInt("version", 0);
			// Unlike updateFromFile, a missing apps array throws here, after mVersion has already
			// been taken from the file.
			JSONArray appIds = json.getJSONArray("apps");
			for (int i = 0; i < appIds.length(); i ++) {
				String appId = appIds.optString(i, "");
				if (!appId.isEmpty()) {
					receiverApps.add(appId);
				}
			}
		} catch (JSONException e) {
			Logger.w("MFLink-ReceiverAppMgr", "get saved receiver apps failed, parse json error.");
		}
		Logger.d("MFLink-ReceiverAppMgr", "get saved receiver apps from local file done");
	}

}
