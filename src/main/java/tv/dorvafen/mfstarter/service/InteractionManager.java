/*
 * Keeps the on-device catalogue of interaction packages and refreshes it from the server. A single
 * lazily created instance loads the saved JSON list when it is built. requestRemoteList then
 * fetches the server list on a background thread, retrying every 30 seconds on empty replies. New
 * or newer entries wait in pendingList while each zip downloads on its own thread; each finished
 * download is unzipped into a folder named by the item id and swapped into interactionList, and
 * the list is written to disk once the queue empties.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.ZipUtils;

public class InteractionManager implements HttpRequestTask.ResultCallback {
    private static final String TAG = "MFLink-InteractionMgr";
    /** one timer for every retry of the list */
    private static final Timer RETRY_TIMER = new Timer(true);

    /**
     * Milliseconds between retries; with RETRY_LIMIT at 60, retries can go on for about 30 minutes
     * (60 × 30 s).
     */
    private static final int RETRY_TASK_DELAY = 30000;
    private static final int RETRY_LIMIT = 60;

    public String interactionDir;
    public String interactionListFile;

    private Context mContext = null;
    /**
     * Holds the items whose files are on disk. pendingList holds items still waiting for their
     * zip, whose path is still the download URL.
     */
    private ArrayList<InteractionItem> interactionList;
    private ArrayList<InteractionItem> pendingList;
    /**
     * Stays true across all retries, so a requestRemoteList call made while a request is running
     * or waiting is ignored.
     */
    private boolean downloadingRemote;
    private int retryCount;
    public static InteractionManager instance = null;

    private InteractionManager(Context context) {
        mContext = context;

        if (mContext != null) {
            interactionDir = mContext.getFilesDir().getAbsolutePath() + "/interaction/";
            interactionListFile = mContext.getFilesDir().getAbsolutePath() + "/interaction/interaction_list.json";
        }

        interactionList = new ArrayList<InteractionItem>();
        pendingList = new ArrayList<InteractionItem>();
        downloadingRemote = false;
        retryCount = 0;

        init();
    }

    /**
     * Runs on a download thread, with url being the pending item's download URL. It unzips the
     * file for the first pending item whose path matches and either adds the item or replaces the
     * older entry with the same id. A failed unzip drops the item from the queue without adding
     * it, and the list is saved only after the last pending item is handled.
     */
    private void onInteractionDownloaded(String url, String fileDownloaded) {
        Log.d(TAG, "update local interaction with url:" + url + " fileDownloaded:" + fileDownloaded);
        if (interactionList == null) {
            interactionList = new ArrayList<InteractionItem>();
        }

        if (pendingList == null) {
            return;
        }

        synchronized (this) {
            for (int i = 0; i < pendingList.size(); i++) {
                InteractionItem item = pendingList.get(i);
                if (!item.getPath().equals(url)) {
                    continue;
                }
                String localPath = unzipInteraction(fileDownloaded, item.getId());
                if (!localPath.isEmpty()) {
                    // From here the item's path is its local folder, which saveLocalList later
                    // writes under the path key.
                    item.setPath(localPath);

                    InteractionItem oldItem = findInteraction(item.getId());
                    if (oldItem == null) {
                        interactionList.add(item);
                        Log.d(TAG, "add interaction, id:" + item.getId());
                    } else {
                        interactionList.remove(oldItem);
                        interactionList.add(item);
                        Log.d(TAG, "update interaction, id:" + item.getId());
                    }
                }
                // The loop breaks right after this removal, so the shifted indices are never
                // visited.
                pendingList.remove(i);
                if (pendingList.isEmpty()) {
                    saveLocalList();
                }
                break;
            }
        }
    }

    /**
     * Expects an object with a true result flag and a message.list array; any other shape is
     * logged and leaves pendingList empty. An entry is queued when no valid local copy exists or
     * its updateTime is larger: a remote 1700 against a local 1600 queues it, while equal times do
     * not.
     */
    private void parseRemoteList(String data) {
        Log.d(TAG, "parse interaction from:" + data);
        pendingList.clear();
        JSONObject object = null;
        try {
            object = new JSONObject(data);
            Boolean result = object.optBoolean("result", false);
            if (!result) {
                Log.d(TAG, "get interaction list from server failed");
                return;
            }

            JSONObject msgObj = object.optJSONObject("message");
            if (msgObj == null) {
                Log.d(TAG, "get interaction list from server failed");
                return;
            }

            JSONArray listJson = msgObj.optJSONArray("list");
            if (listJson == null) {
                Log.d(TAG, "get interaction list from server failed");
                return;
            }

            ArrayList<InteractionItem> itemList = parseInteractionList(listJson);
            for (int i = 0; i < itemList.size(); i++) {
                InteractionItem item = itemList.get(i);
                // findInteraction also drops local entries whose files are missing, so such items
                // count as absent and are downloaded again.
                InteractionItem oldItem = findInteraction(item.getId());
                if (oldItem == null) {
                    pendingList.add(item);
                } else if (item.getUpdateTime() > oldItem.getUpdateTime()) {
                    pendingList.add(item);
                }
            }

        } catch (JSONException e) {
            Log.d(TAG, "parse remote interaction list failed!");
            e.printStackTrace();
        }

        synchronized (this) {
            for (int i = 0; i < pendingList.size(); i++) {
                InteractionItem item = pendingList.get(i);
                String oldPath = item.getPath();
                if (oldPath != null) {
                    // The extension comes from the last dot of the URL, so a zip URL for id 7 is
                    // saved as interactionDir + "7.zip" and later unzipped into interactionDir +
                    // "7/".
                    String postfix = oldPath.substring(oldPath.lastIndexOf("."));
                    String savedPath = interactionDir + item.getId() + postfix;
                    new Thread(new HttpRequestTask(oldPath, savedPath, this)).start();
                }
            }
        }
    }

    /**
     * Clears or creates interactionDir/id/, extracts the zip there and always deletes the zip
     * afterwards. It returns the folder path with a trailing slash, or an empty string after
     * removing the folder if extraction threw.
     */
    private String unzipInteraction(String zipPath, int id) {
        boolean success = true;
        String dstPath = interactionDir + id + "/";
        File dir = new File(dstPath);
        if (dir.exists()) {
            AppFileUtils.deleteDirectoryContents(dstPath);
        } else {
            dir.mkdirs();
        }

        try {
            ZipUtils.unzip(zipPath, dstPath);
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        AppFileUtils.deleteFile(zipPath);

        if (!success) {
            AppFileUtils.deleteDirectory(dstPath);
            dstPath = "";
        }

        return dstPath;
    }

    /**
     * Reads both the server list and the saved file: server entries carry zipUrl, while the saved
     * file uses path, so the fallback lets one routine parse both. Entries without an integer id
     * are skipped through the JSONException, entries with neither key are skipped, and only typeId
     * 1 is kept.
     */
    private ArrayList<InteractionItem> parseInteractionList(JSONArray array) {
        ArrayList<InteractionItem> itemList = new ArrayList<InteractionItem>();
        if (array == null) {
            Log.d(TAG, "parseInteractionList with null");
            return itemList;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }

            try {
                int id = json.getInt("id");
                String title = json.optString("name", "");
                String path = json.optString("zipUrl", "");
                if(path.isEmpty()) {
                    path = json.optString("path", "");
                }
                if (path.isEmpty()) {
                    continue;
                }

                long updateTime = json.optLong("updateTime", 0);
                int type = json.optInt("typeId", 0);

                if (type == 1) {
                    InteractionItem item = new InteractionItem();
                    item.setId(id);
                    item.setTitle(title);
                    item.setPath(path);
                    item.setUpdateTime(updateTime);
                    item.setType(type);

                    itemList.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return itemList;
    }

    private void ensureDirectory() {
        File dir = new File(interactionDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Always starts from an empty list, so a missing or unreadable file leaves interactionList
     * empty rather than stale.
     */
    private void loadLocalList() {
        Log.d(TAG, "get interaction list from local file");

        if (interactionList == null) {
            interactionList = new ArrayList<InteractionItem>();
        }

        interactionList.clear();
        if (interactionListFile == null || interactionListFile.isEmpty()) {
            Log.d(TAG, "get local interaction list failed, interaction list file is not inited.");
            return;
        }

        File file = new File(interactionListFile);
        if (!file.exists()) {
            Log.d(TAG, "get local interaction list failed, interaction list file does not exist.");
            return;
        }

        String data = AppFileUtils.readFile(interactionListFile);
        JSONArray array = null;
        try {
            array = new JSONArray(data);
            ArrayList<InteractionItem> itemList = parseInteractionList(array);
            interactionList.addAll(itemList);

        } catch (JSONException e) {
            Logger.i(TAG, "get local interaction list failed with JSONException");
        }
    }

    /**
     * Rewrites the whole file from interactionList, storing each item's current path, which is its
     * local folder once its download has completed.
     */
    private void saveLocalList() {
        Log.d(TAG, "save interaction list to local file");
        if (interactionList == null) {
            Log.d(TAG, "save interaction list to local file failed! mInteractionList is null");
            return;
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < interactionList.size(); i++) {
            InteractionItem item = interactionList.get(i);
            JSONObject json = new JSONObject();
            try {
                json.put("id", item.getId());
                json.put("name", item.getTitle());
                json.put("path", item.getPath());
                json.put("updateTime", item.getUpdateTime());
                json.put("typeId", item.getType());
                array.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String data = array.toString();
        AppFileUtils.writeFile(interactionListFile, data);
    }

    private void init() {
        ensureDirectory();
        loadLocalList();
    }

    /**
     * Only the first call's Context is used; later calls return the same instance whatever the
     * argument.
     */
    public static InteractionManager getInstance(Context context) {
        if (instance == null) {
            instance = new InteractionManager(context);
        }
        return instance;
    }

    /**
     * Checks the found item's files with exists as well as looking it up. A broken entry is
     * removed, its folder deleted and the list saved, and null is returned, just as for an unknown
     * id.
     */
    public InteractionItem findInteraction(int interactionId) {
        if (interactionList == null) return null;
        for (int i = 0; i < interactionList.size(); i++) {
            InteractionItem item = interactionList.get(i);
            if (item.getId() == interactionId) {
                if (!item.exists()) {
                    interactionList.remove(i);
                    AppFileUtils.deleteDirectory(item.getPath());
                    saveLocalList();
                    item = null;
                }
                return item;
            }
        }

        return null;
    }

    /**
     * A failed download only deletes the partial file; its item stays in pendingList.
     */
    @Override
    public void onDownloadComplete(boolean isOk, String id, String fileBeenDownloaded) {
        if (isOk) {
            onInteractionDownloaded(id, fileBeenDownloaded);
        } else {
            AppFileUtils.deleteFile(fileBeenDownloaded);
        }
    }

    public void requestRemoteList() {
        if (!downloadingRemote) {
            Log.i(TAG, "try to download remote interaction list");
            downloadingRemote = true;
            retryCount = 0;
            HashMap<String, String> map = new HashMap<>();
            new Thread(new HttpRequestTask(Globals.interactUrl, this, map)).start();
        } else {
            Log.i(TAG, "is downloading remote interaction list");
        }
    }

    /**
     * A reply for any other URL clears the busy flag and is otherwise ignored. An empty or null
     * reply schedules InteractionRetryTask on the shared timer up to RETRY_LIMIT times. Once the
     * retries run out, the flag is cleared so a later requestRemoteList can start over.
     */
    @Override
    public void onRequestResult(String id, String data) {
        if (!id.equals(Globals.interactUrl)) {
            downloadingRemote = false;
            return;
        }

        if (data == null || data.isEmpty()) {
            if (retryCount < RETRY_LIMIT) {
                Log.d(TAG, "download remote interaction list failed! Try again! " + retryCount);
                retryCount++;
                RETRY_TIMER.schedule(new InteractionRetryTask(this), RETRY_TASK_DELAY);
            } else {
                downloadingRemote = false;
            }
        } else {
            downloadingRemote = false;
            parseRemoteList(data);
        }
    }

}
