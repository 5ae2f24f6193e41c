/*
 * Keeps an in-memory list of magic emoji items that is mirrored to a JSON array file under the
 * app's files directory. Construction creates the directory and reloads that file.
 * fetchRemoteEmojiList starts a background request whose string result comes back to
 * onRequestResult, which either schedules a retry on a shared daemon timer or merges the server
 * list into emojiList by id and update time. downloadEmoji fetches one picture and saves the list,
 * while onDownloadComplete moves the pending remoteEmojiList item whose url matches into
 * emojiList. isDownloadingList and retryCount are shared by the fetch, this callback and
 * EmojiListRetryTask.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;

public class MagicEmojiManager implements HttpRequestTask.ResultCallback {
    /** one timer for every retry of the list */
    private static final Timer RETRY_TIMER = new Timer(true);
    /**
     * Created on the first getInstance call; only the context of that first call is kept.
     */
    public static MagicEmojiManager instance = null;
    public String emojiDir;
    /**
     * Local items, looked up by id with a linear scan. Replacing an item removes it and appends
     * the new one, so the new one moves to the end.
     */
    private ArrayList<EmojiItem> emojiList;
    public String emojiListFile;
    /**
     * Set while a list request or its retries are pending, so fetchRemoteEmojiList does not start
     * a second one. It is cleared on success, on a wrong url, or when the retries run out.
     */
    private boolean isDownloadingList;
    private Context mContext;
    /**
     * Pending items that updateLocalEmojiList matches by url; cleared at the start of each remote
     * parse.
     */
    private ArrayList<EmojiItem> remoteEmojiList;
    /**
     * Package-visible so EmojiListRetryTask can log it; each fetchRemoteEmojiList resets it to 0.
     */
    int retryCount;

    private MagicEmojiManager(Context context) {
        this.mContext = context;
        // Both paths stay null without a context. With one, they become <filesDir>/magic_emoji/
        // and <filesDir>/magic_emoji/magic_emoji_list.json.
        if (this.mContext != null) {
            this.emojiDir = this.mContext.getFilesDir().getAbsolutePath() + "/magic_emoji/";
            this.emojiListFile = this.mContext.getFilesDir().getAbsolutePath() + "/magic_emoji/magic_emoji_list.json";
        }
        this.emojiList = new ArrayList<>();
        this.remoteEmojiList = new ArrayList<>();
        this.isDownloadingList = false;
        this.retryCount = 0;
        // init runs last because ensureEmojiDir and loadLocalEmojiList read the paths and the
        // lists set above.
        init();
    }

    private void updateLocalEmojiList(String url, String fileDownloaded) {
        Log.d("MFLink-MagicEmojiMgr", "tracemagic update local emoji list with url:" + url + " fileDownloaded:" + fileDownloaded);
        if (this.emojiList == null) {
            this.emojiList = new ArrayList<>();
        }
        if (this.remoteEmojiList != null) {
            int i;
            Log.d("MFLink-MagicEmojiMgr", "tracemagic updateLocalEmojiList start");
            synchronized (this) {
                i = 0;
                // i advances only on a miss. After a match the loop breaks, so one download
                // consumes at most one pending item with that url.
                while (i < this.remoteEmojiList.size()) {
                    EmojiItem emojiItem = (EmojiItem) this.remoteEmojiList.get(i);
                    if (emojiItem.getUrl().equals(url)) {
                        emojiItem.setPath(fileDownloaded);
                        EmojiItem oldMagicEmojiItem = findEmojiById(emojiItem.getId());
                        if (oldMagicEmojiItem == null) {
                            this.emojiList.add(emojiItem);
                            Log.d("MFLink-MagicEmojiMgr", "add magic emoji, id:" + emojiItem.getId());
                        } else {
                            this.emojiList.remove(oldMagicEmojiItem);
                            this.emojiList.add(emojiItem);
                            Log.d("MFLink-MagicEmojiMgr", "update magic emoji, id:" + emojiItem.getId());
                        }
                        // The list file is written only when the last pending item arrives, so one
                        // write covers the whole batch.
                        this.remoteEmojiList.remove(i);
                        if (this.remoteEmojiList.isEmpty()) {
                            saveEmojiList();
                        }
                        break;
                    } else {
                        i++;
                    }
                }
            }
            Log.d("MFLink-MagicEmojiMgr", "tracemagic updateLocalEmojiList end");
        }
    }

    private void parseRemoteEmojiList(String strList) {
        Log.d("MFLink-MagicEmojiMgr", "tracemagic parse magic emoji from:" + strList);
        this.remoteEmojiList.clear();
        try {
            // Expected shape is {"result":true,"message":{"list":[...]}}. A false or missing
            // result, message or list logs and leaves emojiList as it was.
            JSONObject jsonObject = new JSONObject(strList);
            if (jsonObject.optBoolean("result", false)) {
                JSONObject jsonMsg = jsonObject.optJSONObject("message");
                if (jsonMsg == null) {
                    Log.d("MFLink-MagicEmojiMgr", "get magic emoji list from server failed");
                    return;
                }
                JSONArray list = jsonMsg.optJSONArray("list");
                if (list == null) {
                    Log.d("MFLink-MagicEmojiMgr", "get magic emoji list from server failed");
                    return;
                }
                ArrayList<EmojiItem> emojis = parseEmojiArray(list);
                for (int i = 0; i < emojis.size(); i++) {
                    EmojiItem emojiItem = (EmojiItem) emojis.get(i);
                    EmojiItem oldMagicEmojiItem = findEmojiById(emojiItem.getId());
                    // A strictly newer update time wins: local 100 with remote 100 keeps the local
                    // item, while remote 150 replaces it. The replacement carries only the path
                    // given in the remote JSON, not the old local path.
                    if (oldMagicEmojiItem == null) {
                        this.emojiList.add(emojiItem);
                    } else if (emojiItem.getUpdateTime() > oldMagicEmojiItem.getUpdateTime()) {
                        this.emojiList.remove(oldMagicEmojiItem);
                        this.emojiList.add(emojiItem);
                    }
                }
                // Merged items are not written here; they reach the file on the next saveEmojiList
                // call.
                return;
            }
            Log.d("MFLink-MagicEmojiMgr", "get magic emoji list from server failed");
        } catch (JSONException e) {
            Log.d("MFLink-MagicEmojiMgr", "parse remote magic emoji list failed!");
            e.printStackTrace();
        }
    }

    private ArrayList<EmojiItem> parseEmojiArray(JSONArray array) {
        ArrayList<EmojiItem> list = new ArrayList<>();
        if (array == null) {
            Log.d("MFLink-MagicEmojiMgr", "parseMagicEmojiList with null");
        } else {
            for (int i = 0; i < array.length(); i++) {
                JSONObject emojiItem = array.optJSONObject(i);
                if (emojiItem != null) {
                    try {
                        // getInt throws when id is missing, and the catch below is per entry, so
                        // one bad entry drops only itself.
                        int id = emojiItem.getInt("id");
                        String title = emojiItem.optString("title", "");
                        String url = emojiItem.optString("picUrl", "");
                        String newurl = emojiItem.optString("newUrl", "");
                        String path = emojiItem.optString("path", "");
                        // A local file stored as the picture url becomes the path
                        if (new File(url).exists()) {
                            // Example: picUrl names an existing file and path is empty, so path
                            // takes that file path and url becomes empty.
                            if (path.isEmpty()) {
                                path = url;
                            }
                            url = "";
                        }
                        long updateTime = emojiItem.optLong("updateTime", 0);
                        EmojiItem item = new EmojiItem();
                        item.setId(id);
                        item.setTitle(title);
                        item.setPath(path);
                        item.setUrl(url);
                        item.setNewUrl(newurl);
                        item.setUpdateTime(updateTime);
                        // type is not read from the JSON, so every parsed item gets -1, including
                        // items saved with type 1.
                        item.setType(-1);
                        list.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    private void ensureEmojiDir() {
        File file = new File(this.emojiDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private void loadLocalEmojiList() {
        Log.d("MFLink-MagicEmojiMgr", "tracemagic get magic emoji list from local file");
        if (this.emojiList == null) {
            this.emojiList = new ArrayList<>();
        }
        this.emojiList.clear();
        if (this.emojiListFile == null || this.emojiListFile.isEmpty()) {
            Log.d("MFLink-MagicEmojiMgr", "get local magic emoji list failed, magic emoji list file is not inited.");
        } else if (new File(this.emojiListFile).exists()) {
            String strList = AppFileUtils.readFile(this.emojiListFile);
            Logger.d("MFLink-MagicEmojiMgr", "strList: " + strList);
            try {
                // The file holds a bare array, the shape saveEmojiList writes, not the server's
                // wrapped list. A parse error leaves the list empty.
                this.emojiList.addAll(parseEmojiArray(new JSONArray(strList)));
            } catch (JSONException e) {
                Logger.i("MFLink-MagicEmojiMgr", "get local magic emoji list failed with JSONException");
            }
        } else {
            Log.d("MFLink-MagicEmojiMgr", "get local magic emoji list failed, magic emoji list file does not exist.");
        }
    }

    private void saveEmojiList() {
        Log.d("MFLink-MagicEmojiMgr", "tracemagic save magic emoji list to local file");
        if (this.emojiList == null) {
            Log.d("MFLink-MagicEmojiMgr", "save magic emoji list to local file failed! mMagicEmojiList is null");
            return;
        }
        // Rebuilds the whole array each time and overwrites the file; an item whose put throws is
        // skipped.
        JSONArray array = new JSONArray();
        for (int i = 0; i < this.emojiList.size(); i++) {
            EmojiItem emojiItem = (EmojiItem) this.emojiList.get(i);
            JSONObject object = new JSONObject();
            try {
                object.put("id", emojiItem.getId());
                object.put("title", emojiItem.getTitle());
                object.put("path", emojiItem.getPath());
                object.put("picUrl", emojiItem.getUrl());
                object.put("newUrl", emojiItem.getNewUrl());
                object.put("updateTime", emojiItem.getUpdateTime());
                object.put("type", emojiItem.getType());
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AppFileUtils.writeFile(this.emojiListFile, array.toString());
    }

    private void init() {
        ensureEmojiDir();
        loadLocalEmojiList();
    }

    public static MagicEmojiManager getInstance(Context context) {
        if (instance == null) {
            instance = new MagicEmojiManager(context);
        }
        return instance;
    }

    public int downloadEmoji(EmojiItem emoji) {
        int i = 0;
        Logger.d("MFLink-MagicEmojiMgr", "download magic pic");
        // Returns 1 when this item is already downloading, 0 after a successful download and -1
        // after a failed one.
        if (emoji.isDownloading()) {
            Logger.d("MFLink-MagicEmojiMgr", "magic pic is downloading");
            i = 1;
        } else {
            emoji.setDownloading(true);
            String downUrl = emoji.getUrl();
            // A pending newUrl takes priority over the current url.
            if (emoji.hasNewUrl()) {
                downUrl = emoji.getNewUrl();
            }
            Logger.d("MFLink-MagicEmojiMgr", "download magic pic: " + downUrl);
            URI uri = URI.create(downUrl);
            // The file name is the last path segment: a url with path /img/cat.gif and a query
            // gives cat.gif. Two urls with the same last segment therefore share one file.
            String fileName = uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1);
            String destFile = this.emojiDir + fileName;
            Logger.d("MFLink-MagicEmojiMgr", "download magic pic dest: " + destFile);
            // The boolean result is used directly, so this method returns only after the download
            // attempt ends.
            boolean result = HttpRequestTask.downloadFile(downUrl, destFile);
            if (result) {
                emoji.setPath(destFile);
                emoji.setUrl(downUrl);
                // After success the downloaded url becomes the current one and newUrl is emptied,
                // so hasNewUrl turns false.
                emoji.setNewUrl("");
                saveEmojiList();
            }
            // The flag is cleared on both outcomes, so a failed item can be downloaded again.
            emoji.setDownloading(false);
            return result ? 0 : -1;
        }
        return i;
    }

    public boolean isEmojiExist(int id) {
        // Checks ids only; the picture file may still be absent.
        Log.i("MFLink-MagicEmojiMgr", "tracemagic emojiExist mIsDownloadingRemoteMagicEmojiList = " + this.isDownloadingList);
        if (this.emojiList != null) {
            Log.i("MFLink-MagicEmojiMgr", "tracemagic emojiExist mMagicEmojiList.size = " + this.emojiList.size());
            for (int i = 0; i < this.emojiList.size(); i++) {
                if (((EmojiItem) this.emojiList.get(i)).getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public EmojiItem findEmojiById(int id) {
        if (this.emojiList != null) {
            for (int i = 0; i < this.emojiList.size(); i++) {
                EmojiItem emojiItem = (EmojiItem) this.emojiList.get(i);
                if (emojiItem.getId() == id) {
                    return emojiItem;
                }
            }
        }
        return null;
    }

    @Override
    public void onDownloadComplete(boolean success, String url, String fileDownloaded) {
        Log.i("MFLink-MagicEmojiMgr", "onFileDownloaded");
        if (success) {
            updateLocalEmojiList(url, fileDownloaded);
            return;
        }
        // On failure, whatever exists at the target path is deleted.
        File file = new File(fileDownloaded);
        if (file.exists()) {
            file.delete();
        }
    }

    public void addEmoji(int id, String title, String url) {
        Logger.d("MFLink-MagicEmojiMgr", "save new magic emoji: " + id);
        EmojiItem item = new EmojiItem();
        item.setId(id);
        item.setTitle(title);
        item.setPath("");
        item.setUrl(url);
        item.setNewUrl("");
        item.setType(1);
        item.setUpdateTime(0);
        // There is no duplicate check, so an existing id ends up in two entries and findEmojiById
        // returns the earlier one. The new item has an empty path, so exists() is false until
        // downloadEmoji runs.
        this.emojiList.add(item);
        saveEmojiList();
    }

    public void fetchRemoteEmojiList() {
        if (!this.isDownloadingList) {
            Log.i("MFLink-MagicEmojiMgr", "tracemagic try to download remote magic emoji list");
            this.isDownloadingList = true;
            this.retryCount = 0;
            // Each fetch runs its request on a new thread, and the result returns to
            // onRequestResult.
            new Thread(new HttpRequestTask(Globals.emotionListUrl, this, new HashMap<String, String>())).start();
            return;
        }
        Log.i("MFLink-MagicEmojiMgr", "tracemagic is downloading remote magic emoji list");
    }

    @Override
    public void onRequestResult(String url, String stringDownloaded) {
        Logger.d("MFLink-MagicEmojiMgr", "onStringDownloaded, download magic emoji list");
        Logger.d("MFLink-MagicEmojiMgr", "tracemagic onStringDownloaded, url:" + url);
        Logger.d("MFLink-MagicEmojiMgr", "onStringDownloaded, stringDownloaded:" + stringDownloaded);
        if (url.equals(Globals.emotionListUrl)) {
            // Trace: the first empty result sees retryCount 0, raises it to 1 and schedules a
            // retry. Once the 60th retry also comes back empty, retryCount is 60 and the flag is
            // cleared.
            if (stringDownloaded == null || stringDownloaded.isEmpty()) {
                Logger.d("MFLink-MagicEmojiMgr", "tracemagic download remote magic emoji list failed! mRetryDownloadCounter:" + this.retryCount);
                // Retry every 30 seconds, at most 60 times
                if (this.retryCount < 60) {
                    Log.d("MFLink-MagicEmojiMgr", "tracemagic download remote magic emoji list failed! Try again! " + this.retryCount);
                    this.retryCount++;
                    // at most 60 retries × 30 s, about 30 minutes
                    RETRY_TIMER.schedule(new EmojiListRetryTask(this), 30000);
                    return;
                }
                // after 60 retries a later fetchRemoteEmojiList may try again
                this.isDownloadingList = false;
                return;
            }
            // The flag is cleared as soon as a body arrives, whatever parsing then finds.
            this.isDownloadingList = false;
            parseRemoteEmojiList(stringDownloaded);
            Logger.d("MFLink-MagicEmojiMgr", "tracemagic onStringDownloaded end, url:" + url);
            return;
        }
        Logger.d("MFLink-MagicEmojiMgr", "onStringDownloaded failed, url not right");
        // A result for any other url clears the flag without parsing.
        this.isDownloadingList = false;
    }
}
