/*
 * Keeps a local cache of danmaku emoji images. On construction it creates the image directory and
 * loads the saved JSON list. preload fetches the remote list, and each remote entry is compared
 * with the cache by id and updateTime. New or newer images are downloaded, each on its own thread,
 * and every finished download replaces the cached entry with one pointing at the local file. The
 * list file is rewritten once the pending set is empty. HttpRequestTask reports back through the
 * ResultCallback methods, and an empty list response is retried from a shared timer.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 弹幕表情的管理类，负责处理弹幕表情的缓存及逻辑
 */
public class DanmakuImageManager implements HttpRequestTask.ResultCallback {
	private static final String TAG = "MFLink-DanmakuImageMgr";
	/** one timer for every retry of the list */
	private static final Timer RETRY_TIMER = new Timer(true);

	/**
	 * Created lazily; the first caller's Context fixes both paths, and contexts passed on later
	 * calls are ignored.
	 */
	public static DanmakuImageManager instance;

	static final String URL_DANMAKU_IMAGE_LIST = "http://cdn.media-vendor.example/danmaku_image/danmaku_image.json";
	private static final String IMG_DIR = "/danmaku_image/";
	/**
	 * Cached items whose path is a local file; one entry per id is expected, since lookups return
	 * the first match.
	 */
	private ArrayList<LocalFileItem> imageList;
	/**
	 * Remote items still waiting for download; their path holds the remote URL until
	 * onImageDownloaded swaps in the local file.
	 */
	private ArrayList<LocalFileItem> pendingImages;

	/**
	 * Set while the list request or its retries are running, so preload ignores overlapping calls.
	 */
	private boolean isRequesting;
	private int retryCount;
	public String imageDir;

	public String imageListFile;

	private Context mContext;
	/**
	 * With a null context, imageDir and imageListFile stay null, and loadLocalList then returns
	 * with an empty list.
	 */
	private DanmakuImageManager(Context context) {
		mContext = context;
		if (mContext != null) {
			imageDir = mContext.getFilesDir().getAbsolutePath()+IMG_DIR;
			imageListFile = mContext.getFilesDir().getAbsolutePath()+IMG_DIR+"danmaku_image_list.json";
		}
		imageList = new ArrayList<LocalFileItem>();
		pendingImages = new ArrayList<LocalFileItem>();
		isRequesting = false;
		retryCount = 0;
		init();
	}
	public static DanmakuImageManager getInstance(Context context) {
		if (instance == null) {
			instance = new DanmakuImageManager(context);
		}
		return instance;
	}
	/** Requests the image list from the server, unless a request is already running. */
	public void preload() {
		if (isRequesting) {
			return;
		}
		isRequesting = true;
		retryCount = 0;
		new Thread(new HttpRequestTask(URL_DANMAKU_IMAGE_LIST, this, null)).start();
	}
	private void init() {
		ensureImageDir();
		loadLocalList();
	}
	/**
	 * Linear search by id. If the matching entry's file is gone, the entry is dropped, the list is
	 * saved, and null is returned, so a remote refresh queues that image again.
	 */
	public LocalFileItem findImageById(int id) {
		if (imageList != null) {
			for (int i = 0; i < imageList.size(); i++) {
				LocalFileItem item = imageList.get(i);
				if (item.getId() == id) {
					if (item.exists()) {
						return item;
					} else {
						imageList.remove(i);
						saveLocalList();
						break;
					}
				}
			}
		}
		return null;
	}
	@Override
	public void onDownloadComplete(boolean success, String url, String fileDownloaded) {
		if (success) {
			onImageDownloaded(url, fileDownloaded);
		} else {
			// remove the downloaded file
			File file = new File(fileDownloaded);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	@Override
	public void onRequestResult(String url, String result) {
		if (!url.equals(URL_DANMAKU_IMAGE_LIST)) {
			isRequesting = false;
		} else {
			if(result != null && !result.isEmpty()) {
				isRequesting = false;
				parseRemoteList(result);
			} else {
				if (retryCount < 60) {
					Log.d(TAG, "download remote danmaku image list failed! Try again! " + retryCount);
					retryCount += 1;
					DanmakuImageRetryTask task = new DanmakuImageRetryTask(this);
					RETRY_TIMER.schedule(task, 30000);
				}
			}
		}
	}
	/**
	 * Entries that are not objects, that lack an int id (the JSONException is caught per entry),
	 * or that have an empty picUrl are skipped. updateTime, default 0, is kept in the item's size
	 * slot. For example, {"id":3,"picUrl":"a.gif","updateTime":5} becomes id 3, path "a.gif", size
	 * 5.
	 */
	private ArrayList<LocalFileItem> parseImageList(JSONArray jsonImages) {
		ArrayList<LocalFileItem> localImages = new ArrayList<LocalFileItem>();
		if (jsonImages == null) {
			Log.d(TAG, "parseDanmakuImageList with null");
			return localImages;
		}
		for (int i = 0; i < jsonImages.length(); i++) {
			JSONObject jsonImage = jsonImages.optJSONObject(i);
			if (jsonImage != null) {
				try {
					int id = jsonImage.getInt("id");
					String title = jsonImage.optString("title", "");
					String picUrl = jsonImage.optString("picUrl", "");
					if (picUrl.isEmpty()) {
						continue;
					}
					long updateTime = jsonImage.optLong("updateTime", 0);
					LocalFileItem item = new LocalFileItem();
					item.setId(id);
					item.setTitle(title);
					item.setPath(picUrl);
					item.setSize(updateTime);

					localImages.add(item);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return localImages;
	}
	/**
	 * Expects {"result":true,"message":{"list":[...]}} and stops at the first missing level.
	 * Clearing pendingImages first means a parse failure leaves nothing to download. An entry is
	 * queued if it is uncached, or if its updateTime is larger: a cached 100 against a remote 120
	 * is queued, while an equal value is skipped.
	 */
	private void parseRemoteList(String result) {
		Log.d(TAG, "parse danmaku image from:" + result);
		pendingImages.clear();
		try {
			JSONObject jsonResult = new JSONObject(result);
			boolean success = jsonResult.optBoolean("result", false);
			if (!success) {
				Log.d(TAG, "get danmaku image list from server failed");
				return;
			}
			JSONObject jsonMessage = jsonResult.optJSONObject("message");
			if (jsonMessage == null) {
				Log.d(TAG, "get danmaku image list from server failed");
				return;
			}
			JSONArray jsonImages = jsonMessage.optJSONArray("list");
			if (jsonImages == null) {
				Log.d(TAG, "get danmaku image list from server failed");
				return;
			}
			ArrayList<LocalFileItem> remoteList = parseImageList(jsonImages);
			for (int i = 0; i < remoteList.size(); i++) {
				LocalFileItem item = remoteList.get(i);
				LocalFileItem localItem = findImageById(item.getId());
				if (localItem == null) {
					pendingImages.add(item);
				} else {
					if (item.getSize() > localItem.getSize()) {
						pendingImages.add(item);
					}
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, "parse remote danmaku image list failed!");
			e.printStackTrace();
		}
		synchronized (this) {
			for (int i = 0; i < pendingImages.size(); i++) {
				LocalFileItem item = pendingImages.get(i);
				String picUrl = item.getPath();
				// The file is named by id plus the URL's extension after the last dot: id 7 with
				// ".../x.gif" gives imageDir + "7.gif".
				String ext = picUrl.substring(picUrl.lastIndexOf("."));
				String fileName = imageDir + item.getId() + ext;
				new Thread(new HttpRequestTask(picUrl, fileName, this)).start();
			}
		}
	}
	/**
	 * Matches the finished download to a pending item by remote URL, points the item at the local
	 * file, and replaces any cached item with the same id. The list file is written only when the
	 * last pending item has landed.
	 */
	private void onImageDownloaded(String url, String fileDownloaded) {
		Log.d(TAG, "update local emoji list with url:"+url + " fileDownloaded:"+fileDownloaded);
		if (imageList == null) {
			imageList = new ArrayList<LocalFileItem>();
		}
		if (pendingImages != null) {
			synchronized (this){
				for (int i = 0; i < pendingImages.size(); i++) {
					LocalFileItem item = pendingImages.get(i);
					if (item.getPath().equals(url)) {
						item.setPath(fileDownloaded);
						LocalFileItem localItem = findImageById(item.getId());
						if (localItem == null) {
							imageList.add(item);
							Log.d(TAG, "add danmaku image, id:" + item.getId());
						} else {
							imageList.remove(localItem);
							imageList.add(item);
							Log.d(TAG, "update danmaku image, id:" + item.getId());
						}
						pendingImages.remove(i);
						if (pendingImages.isEmpty()) {
							saveLocalList();
						}
						break;
					}
				}
			}
		}
	}
	/**
	 * Uses mkdirs, so missing parent directories are created too.
	 */
	private void ensureImageDir() {
		// ensure file path exist
		File dir = new File(imageDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	/**
	 * Always clears the cache first. A missing path, a missing file or invalid JSON leaves it
	 * empty, and the next remote refresh then queues every image.
	 */
	private void loadLocalList() {
		Log.d(TAG, "get danmaku image list from local file");
		if (imageList == null) {
			imageList = new ArrayList<LocalFileItem>();
		}
		imageList.clear();
		if (imageListFile == null || imageListFile.isEmpty()) {
			Log.d(TAG, "get local danmaku image list failed, danmaku image list file is not inited.");
			return;
		}
		File file = new File(imageListFile);
		if (!file.exists()) {
			Log.d(TAG, "get local danmaku image list failed, danmaku image list file does not exist.");
			return;
		}
		String jsonLocal = AppFileUtils.readFile(imageListFile);
		try {
			JSONArray jsonImages = new JSONArray(jsonLocal);
			final ArrayList<LocalFileItem> localList = parseImageList(jsonImages);
			imageList.addAll(localList);
		} catch (JSONException e) {
			Logger.i(TAG, "get local danmaku image list failed with JSONException");
		}
	}
	/**
	 * Writes the same keys that parseImageList reads, so loadLocalList can read the file back;
	 * picUrl now holds the local file path, and updateTime holds the size slot.
	 */
	private void saveLocalList() {
		Log.d(TAG, "save danmaku image list to local file");
		if (imageList == null) {
			Log.d(TAG, "save danmaku image list to local file failed! mDanmakuImageList is null");
			return;
		}
		JSONArray jsonImages = new JSONArray();

		for (int i = 0; i < imageList.size(); i++) {
			LocalFileItem item = imageList.get(i);
			JSONObject jsonImage = new JSONObject();
			try {
				jsonImage.put("id", item.getId());
				jsonImage.put("title", item.getTitle());
				jsonImage.put("picUrl", item.getPath());
				jsonImage.put("updateTime", item.getSize());
				jsonImages.put(jsonImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String data = jsonImages.toString();
		AppFileUtils.writeFile(imageListFile, data);
	}
}
