/*
 * Abstract receiver for every command the bus listener decodes; DanmakuBridge holds one instance
 * and forwards each call to it unchanged. Arguments arrive already extracted from the message
 * JSON. senderUserId and senderMobileId are the empty string whenever the sender left them out, so
 * implementations must treat "" as an unknown sender rather than expect null.
 */
package tv.dorvafen.flint.danmaku;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DanmakuController {

    HashMap<String, Object> values = new HashMap<String, Object>();

    public abstract void setTransparency(float transparency, String senderUserId, String senderMobileId);

    public abstract void setMaxLines(int lines, String senderUserId, String senderMobileId);

    /**
     * priority is 0 when the command carried none.
     */
    public abstract void hideDanmaku(String senderUserId, String senderMobileId, int priority);

    public abstract void changeChatRoom(String chatRoomId, String senderUserId, String senderMobileId);
    
    public abstract void changeUser(String token, String userId, String mobileDeviceId, String senderUserId, String senderMobileId);

    public abstract void blockUsers(JSONArray userIds, String senderUserId, String senderMobileId);

    public abstract void setInteractState(JSONObject interactMsg, String senderUserId, String senderMobileId);

    public abstract void setMute(boolean muted, String senderUserId, String senderMobileId);

    public abstract void setTextSizeScale(float scale, String senderUserId, String senderMobileId);

    public abstract void setDisplayType(int type, String senderUserId, String senderMobileId);

    public abstract void unblockUsers(JSONArray userIds, String senderUserId, String senderMobileId);

    public abstract void showMagicEmoji(boolean show, String senderUserId, String senderMobileId);

    public abstract void updateBlockedUsers(JSONArray userIds, String senderUserId, String senderMobileId);

    /**
     * startDanmaku, sendDanmaku and joinVoiceChannel receive the raw data object with no separate
     * sender ids. When called from the listener, that object is never null.
     */
    public abstract void startDanmaku(JSONObject data);

    /**
     * The events array arrives exactly as sent and may be empty; the listener only checks that it
     * is an array.
     */
    public abstract void addOrderEvents(JSONArray events, String senderUserId, String senderMobileId);

    public abstract void sendDanmaku(JSONObject data);

    public abstract void removeOrderEvents(JSONArray events, String senderUserId, String senderMobileId);

    public abstract void joinVoiceChannel(JSONObject data);

    public abstract void updateOrderEvents(JSONArray events, String senderUserId, String senderMobileId);

    public abstract void showDanmaku(String senderUserId, String senderMobileId);

    public abstract void leaveVoiceChannel(String senderUserId, String senderMobileId);
}
