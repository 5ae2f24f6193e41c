/*
 * Keeps a map from channel id to chat room id, loaded from a JSON file in the app's files dir,
 * along with that file's version. initChannels loads the stored file. updateChannels downloads and
 * parses a new file when the offered version is higher than the loaded one. getChatRoomId looks
 * ids up in the map. Callers reach it through a lazily created singleton.
 */
package tv.dorvafen.mfstarter.utils;

import android.annotation.SuppressLint;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.HttpRequestTask;

@SuppressLint("SimpleDateFormat")
public class LiveChannelList {
    private static String TAG = "MFLink-LiveChannelList";

    private static LiveChannelList instance = null;

    /**
     * Static and shared by every instance; each successful parse clears it and fills it again.
     */
    private static HashMap<String, String> channelChatRooms = new HashMap<String, String>();

    /**
     * Stays 0 until a file is parsed, so any offered version above 0 triggers a download.
     */
    private int mVersion = 0;

    public static LiveChannelList getInstance() {
        if (instance == null) {
            instance = new LiveChannelList();
        }

        return instance;
    }

    /**
     * Expects {"version": n, "channels": [{"channelId": ..., "chatRoomId": ...}]}. A missing
     * version or channels array throws before the map is cleared, so the previous entries are
     * kept. Returns true whenever nothing throws.
     */
    public boolean parseChannelListFile(String path) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        Logger.d(TAG, "parse channel list file start: " + sdf.format(new Date()));
		String content = AppFileUtils.readFile(path);

        Logger.d(TAG, "parse channel list: " + content);

        JSONObject obj = new JSONObject(content);
        Logger.d(TAG, "json version: " + obj.getInt("version"));
        JSONArray channels = obj.getJSONArray("channels");
        mVersion = obj.getInt("version");

        channelChatRooms.clear();

        // Array items that are not objects, or that lack either id, are skipped; a repeated
        // channelId keeps the last chatRoomId seen.
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel != null) {
                String channelId = channel.optString("channelId", "");
                String chatRoomId = channel.optString("chatRoomId", "");

                if (!channelId.isEmpty() && !chatRoomId.isEmpty()) {
                    channelChatRooms.put(channelId, chatRoomId);
                }
            }
        }
        Logger.d(TAG, "parse channel list file end: " + sdf.format(new Date()));
        return true;
    }

	/**
	 * Never returns null: a null or empty id, an empty map or an unknown id all give "".
	 */
	public String getChatRoomId(String channelId) {
        String chatRoomId = "";
		
        if (channelId == null || channelId.isEmpty()) {
            Logger.i(TAG, "getChatRoomIdForChannel failed! channelId is null or empty");
            return chatRoomId;
        }

        if (channelChatRooms == null || channelChatRooms.isEmpty()) {
            Logger.i(TAG, "getChatRoomIdForChannel failed! channel list is empty");
            return chatRoomId;
        }

        chatRoomId = channelChatRooms.get(channelId);
        if (chatRoomId == null) {
            chatRoomId = "";
        }

        Logger.d(TAG, "get chatRoomId:" + chatRoomId + " for channel:" + channelId);
		
		return chatRoomId;
	}

    public void initChannels() {
        if (Globals.getContext() == null) {
            Logger.e(TAG, "Context is null");
        } else {
            // The same path is used by updateChannels, so a downloaded file is the one loaded on
            // the next init.
            String channelFile = Globals.getContext().getFilesDir().getAbsolutePath() + "/channels/channels.json";
            try {
                Logger.d(TAG, "init channels with file: " + channelFile);
                this.parseChannelListFile(channelFile);
            } catch (JSONException e) {
                Logger.i(TAG, "init channels failed with JSONException");
            }
        }
    }

	public boolean updateChannels(JSONObject params) {
		boolean ret = false;

        try {
            if (params != null) {
                // With version 3 loaded, an offer of 4 downloads the file, while an offer of 3
                // logs "no new version" and returns true. A missing version or url throws
                // JSONException and returns false, and null params return false.
                if (params.getInt("version") > mVersion) {
                    String downloadUrl = params.getString("url");
                    if (downloadUrl != null && !downloadUrl.isEmpty()) {
                        if (Globals.getContext() == null) {
                            Logger.e(TAG, "Context is null");
                        } else {
                            String channelFile = Globals.getContext().getFilesDir().getAbsolutePath() + "/channels/channels.json";
                            File file = new File(channelFile);
                            File dir = file.getParentFile();

                            // The channels directory is created first because the download writes
                            // into it.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }

                            // A file that downloads but fails to parse lands in the catch, so ret
                            // stays false.
                            if (HttpRequestTask.downloadFile(downloadUrl, channelFile)) {
                                this.parseChannelListFile(channelFile);
                                ret = true;
                            } else {
                                Logger.i(TAG, "download live channels file failed");
                            }
                        }
                    } else {
                        Logger.d(TAG, "download url is null or empty");
                    }
                } else {
                    Logger.d(TAG, "no new version");
                    ret = true;
                }
            }
        } catch (JSONException e) {
            Logger.i(TAG, "update channels fialed with JSONException");
        }

        return ret;
    }
}
