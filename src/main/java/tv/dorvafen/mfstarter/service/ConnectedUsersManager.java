/*
 * Remembers which user ids have connected within the last 24 hours, each mapped to its connect
 * time in milliseconds. These are persisted as a JSON array in connected_users.json under the
 * app's files directory. The constructor loads the file and then starts a PollingWorker thread.
 * Changes only set a dirty flag, and saveConnectedUsers writes the whole map. Entries older than
 * 24 hours are dropped on load; on lookup they count as not connected and mark the data dirty.
 */
package tv.dorvafen.mfstarter.service;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;

public class ConnectedUsersManager {
    /**
     * Created lazily by getInstance; the first context passed fixes the file path for the life of
     * the instance.
     */
    private static ConnectedUsersManager instance;
    private Context mContext;
    private HashMap<String, Long> connectedUsers;
    private HashMap<String, Integer> userValues;
    private String usersFilePath;
    /**
     * Set when entries are added, skipped on load or found expired; read and cleared together by
     * consumeDirty.
     */
    private boolean dirty;
    boolean ready;
    boolean stopped;

    private synchronized void markDirty() {
        dirty = true;
    }

    /**
     * Returns the flag and clears it under one lock, so a markDirty between the read and the reset
     * cannot be lost.
     */
    final synchronized boolean consumeDirty() {
        boolean result = dirty;
        dirty = false;
        return result;
    }

    /**
     * get saved connected users from local file
     */
    private void loadConnectedUsers() {
        Logger.d("MFLink-ConnectedUsersManager", "get saved connected users from local file");
        if (connectedUsers == null) {
            connectedUsers = new HashMap<>();
        }
        // Clearing first means a missing path or file leaves an empty map rather than stale
        // entries.
        connectedUsers.clear();
        if (usersFilePath == null || usersFilePath.isEmpty()) {
            Logger.w("MFLink-ConnectedUsersManager", "get saved connected users failed, connected users file is not inited.");
            return;
        }
        File usersFile = new File(usersFilePath);
        if (!usersFile.exists()) {
            Logger.w("MFLink-ConnectedUsersManager", "get saved connected users failed, connected users file does not exist.");
            return;
        }
        // The time is taken once so every entry is aged against the same moment.
        long current = System.currentTimeMillis();
        String stringConnectedUsers = AppFileUtils.readFile(usersFilePath);
        try {
            JSONArray jsonConnectedUsers = new JSONArray(stringConnectedUsers);
            boolean dataChanged = false;
            for (int i = 0; i < jsonConnectedUsers.length(); i++) {
                JSONObject singleUser = jsonConnectedUsers.optJSONObject(i);
                if (singleUser != null) {
                    String userId = singleUser.optString("userId", "");
                    long connectTime = singleUser.optLong("connectTime", 0);
                    // Keeps entries with a non-empty id, a positive time and an age under
                    // 86,400,000 ms. For example, a user connected 25 hours ago is skipped and
                    // counts as a change.
                    if (!userId.isEmpty() && connectTime > 0 && current - connectTime < 24 * 60 * 60 * 1000) {
                        connectedUsers.put(userId, connectTime);
                    } else {
                        dataChanged = true;
                    }
                }
            }
            // Skipped entries leave the file out of date, so the data is flagged to be written
            // again.
            if (dataChanged) {
                markDirty();
            }
        } catch (JSONException e) {
            Logger.w("MFLink-ConnectedUsersManager", "get saved connected users failed, parse json error.");
            e.printStackTrace();
        }
        Logger.d("MFLink-ConnectedUsersManager", "get saved connected users from local file done");
    }

    /**
     * save connected users to local file
     */
    final void saveConnectedUsers() {
        Logger.d("MFLink-ConnectedUsersManager", "save connected users to local file");
        if (connectedUsers == null) {
            Logger.w("MFLink-ConnectedUsersManager", "save connected users to local file failed! mConnectedUsers is null");
            return;
        }
        JSONArray jsonConnectedUsers = new JSONArray();
        // Writes every id with its stored time, including entries that isUserConnected has found
        // expired but left in the map.
        for (String singleUser : connectedUsers.keySet()) {
            JSONObject jsonUserValue = new JSONObject();
            try {
                jsonUserValue.put("userId", singleUser);
                jsonUserValue.put("connectTime", connectedUsers.get(singleUser));
                jsonConnectedUsers.put(jsonUserValue);
            } catch (JSONException e) {
                Logger.w("MFLink-ConnectedUsersManager", "save connected users to local file failed! JSONException");
                e.printStackTrace();
            }
        }
        String stringConnectedUsers = jsonConnectedUsers.toString();
        AppFileUtils.writeFile(usersFilePath, stringConnectedUsers);
        Logger.d("MFLink-ConnectedUsersManager", "save connected users to local file done");
    }

    private void saveInBackground() {
        // Runs a PollingWorker on its own thread, handing it this manager.
        new Thread(new PollingWorker(this)).start();
    }

    private void init() {
        // Loading finishes before the worker thread starts, so the worker starts with the file's
        // entries already in the map.
        loadConnectedUsers();
        saveInBackground();
    }

    private ConnectedUsersManager(Context context) {
        mContext = context;
        // With a null context the path stays null and loading logs a warning and leaves the map
        // empty.
        if (mContext != null) {
            usersFilePath = mContext.getFilesDir().getAbsolutePath()
                    + "/connected_users.json";
        }
        connectedUsers = new HashMap<>();
        userValues = new HashMap<>();
        dirty = false;
        ready = false;
        init();
    }

    /**
     * Once the instance exists, later calls ignore their context argument.
     */
    public static ConnectedUsersManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectedUsersManager(context);
        }
        return instance;
    }

    public void setUserValue(String userId, int userValue) {
        userValues.put(userId, userValue);
    }

    public boolean isUserConnected(String userId) {
        if (connectedUsers == null) {
            return false;
        }
        if (userId == null || userId.trim().isEmpty()) {
            return false;
        }
        if (!connectedUsers.containsKey(userId)) {
            return false;
        }
        Long connectTime = connectedUsers.get(userId);
        long current = System.currentTimeMillis();
        // connectTime is unboxed from the map. For example, a time 24 hours plus 1 ms old returns
        // false and flags the data, but the entry stays in the map.
        if (current - connectTime > 24 * 60 * 60 * 1000) {
            markDirty();
            return false;
        }
        return true;
    }

    public void markUserConnected(String userId) {
        if (connectedUsers != null && userId != null && !userId.trim().isEmpty()) {
            long current = System.currentTimeMillis();
            // Overwriting the time restarts the 24-hour window for this user.
            connectedUsers.put(userId, current);
            markDirty();
        }
    }


}
