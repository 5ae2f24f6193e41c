/*
 * Receives chat-room messages through RongIMManager and keeps only CHATROOM messages whose target
 * matches the shared static chatRoomId. It hands the JSON in a TextMessage's extra field to
 * FloatingService, or for notifications to MFStarterService. A message gets through only if its
 * tags list holds "all" or one of JPushTagManager's tags, or its alias list holds
 * JPushTagManager's alias. getInstance builds the single handler and picks chatRoomId;
 * registerListener must run before messages reach onMessage, and startHeartbeat/stopHeartbeat
 * manage a Timer that sends a heartbeat to the same room.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.push.JPushTagManager;
import tv.dorvafen.mfstarter.listener.MessageListener;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.utils.Logger;

public class CustomPushMessageHandler implements MessageListener{

    /*
    * chat room id for pushing message from server
    */
    public static String chatRoomId = "0";
    /*
    * 心跳
    */
    private HeartbeatTask heartbeatTask;
    /**
     * Timer and task are both null while stopped, and startHeartbeat creates them only in that
     * state, so a second start call schedules no second task.
     */
    private Timer heartbeatTimer;
    /**
     * Guards registerListener so this handler is added to RongIMManager at most once.
     */
    private boolean registered = false;
    /*
    * FloatingService引用, 可能为空
    * */
    private WeakReference<FloatingService> floatingServiceRef;

    /**
     * Copies each element that getString can read, skipping ones that throw; a null array gives an
     * empty list, never null, so callers can call contains directly.
     */
    private ArrayList<String> parseStringArray(JSONArray jsonArray) {
        ArrayList<String> result = new ArrayList<>();
        if (jsonArray == null) {
            return result;
        }
        for (int i = 0; i < jsonArray.length(); ++i) {
            String value = null;
            try {
                value = jsonArray.getString(i);
            } catch (JSONException e) {
                Logger.d("MFLink-CustomPushMessageHandler", "parse tags or alias failed with JSONException");
                value = null;
            }
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    private static CustomPushMessageHandler instance = null;

    /**
     * Lazily creates the single handler and sets chatRoomId once, passing Globals.protocolVersion
     * as the room count; later calls return the same object and keep that room.
     */
    public static CustomPushMessageHandler getInstance() {
        if (instance == null) {
            instance = new CustomPushMessageHandler();
            instance.initChatRoomId(Globals.protocolVersion);
        }
        return instance;
    }

    /**
     * Runs on the Timer thread; each run sends a TextMessage with empty text and the extra
     * {"type":"heartbeat"} to the CHATROOM conversation named by chatRoomId, read at send time.
     */
    class HeartbeatTask extends TimerTask {
        private HeartbeatTask() {
        }

        @Override
        public void run() {
            TextMessage textMessage = TextMessage.obtain("");
            textMessage.setExtra("{\"type\":\"heartbeat\"}");
            RongIMManager.getInstance().sendMessage(Conversation.ConversationType.CHATROOM, CustomPushMessageHandler.chatRoomId, textMessage, null, null, new PushHeartbeatSendCallback(this), null);
        }
    }

    /**
     * Routes by the type field and returns whether a receiver was found. "msgPush" goes to the
     * live FloatingService, falling back to MFStarterService when the reference is null or
     * cleared. Every other type needs a live FloatingService, otherwise it is only logged and
     * false is returned; with a live service the result is true even for a type no branch below
     * matches.
     */
    private boolean dispatchPushMessage(JSONObject jsonObject) {
        boolean messageHandled = false;
        String message = "";
        if (!jsonObject.has("type")) {
            message = "extra data has no type";
            Log.i("MFLink-CustomPushMessageHandler", message);
        } else {
            String messageType = null;
            try {
                messageType = jsonObject.getString("type");
            } catch (JSONException e) {
                Logger.i("MFLink-CustomPushMessageHandler", "handle message failed with JSONException");
                return false;
            }
            if (messageType.equals("msgPush")) {
                messageHandled = true;
                Log.i("MFLink-CustomPushMessageHandler", "received push message from server");
                if (floatingServiceRef == null) {
                    Log.i("MFLink-CustomPushMessageHandler", "floating service is null. show notification in MFStarterService");
                    MFStarterService.showNotificationFromJson(jsonObject);
                } else {
                    FloatingService floatingService = floatingServiceRef.get();
                    if (floatingService == null) {
                        Log.i("MFLink-CustomPushMessageHandler", "floating service is null. show notification in MFStarterService");
                        MFStarterService.showNotificationFromJson(jsonObject);
                    } else {
                        floatingService.showNotification(jsonObject);
                    }
                }
            } else {
                if (floatingServiceRef == null) {
                    message = "floating service is null.";
                    Log.i("MFLink-CustomPushMessageHandler", message);
                } else {
                    FloatingService floatingService = floatingServiceRef.get();
                    if (floatingService == null) {
                        message = "floating service is null.";
                        Log.i("MFLink-CustomPushMessageHandler", message);
                    } else {
                        messageHandled = true;
                        if (messageType.equals("Interact") ||
                                messageType.equals("interactResult") ||
                                messageType.equals("InteractEnd")) {
                            Log.i("MFLink-CustomPushMessageHandler", "received interaction message from server");
                            floatingService.handleInteraction(jsonObject);
                        } else if (messageType.equals("EventRoomChanged")) {
                            Log.i("MFLink-CustomPushMessageHandler", "received EventRoomChanged message from server");
                            floatingService.handleChatRoomChange(jsonObject);
                        } else if (messageType.equals("UserExitChatRoom")) {
                            Log.i("MFLink-CustomPushMessageHandler", "received UserExitChatRoom message from server");
                            floatingService.handleExitVoice(jsonObject);
                        } else if (messageType.equals("UserShiftOutChatRoom")) {
                            Log.i("MFLink-CustomPushMessageHandler", "received UserShiftOutChatRoom message from server");
                            floatingService.handleShiftOutVoice(jsonObject);
                        } else if (messageType.equals("DanmakuStatusChange")) {
                            Log.i("MFLink-CustomPushMessageHandler", "received DanmakuStatusChange message from server");
                            floatingService.handleDanmakuStatusChange(jsonObject);
                        }
                    }
                }
            }
        }

        return messageHandled;
    }

    @Override
    public void onMessage(Message message) {
        String senderId = message.getSenderUserId();
        Conversation.ConversationType messageType = message.getConversationType();
        String targetId = message.getTargetId();
        long sentTime = message.getSentTime();
        long receivedTime = message.getReceivedTime();

        MessageContent messageContent = message.getContent();
        String extra = "";
        String textContent = "";
        if (messageContent instanceof TextMessage) {
            textContent = ((TextMessage) messageContent).getContent();
            extra = ((TextMessage) messageContent).getExtra();
        }

        boolean tagUseless = true;

        if (messageType != Conversation.ConversationType.CHATROOM || !targetId.equals(CustomPushMessageHandler.chatRoomId)) {
            return;
        }

        if (extra == null) {
            return;
        }

        if (extra.isEmpty()) {
            return;
        }

        JSONObject jsonObject = null;
        // tagUseless turns false only after the whole parse and match succeed, so a JSONException
        // anywhere leaves it true and nothing is dispatched.
        tagUseless = true;
        try {
            jsonObject = new JSONObject(extra);

            // optString yields the text of either an embedded array or a string holding one, and
            // JSONArray parses it again; a missing key becomes "[]", an empty list that matches
            // nobody.
            String tagsJson = jsonObject.optString("tags", "[]");
            String aliasJson = jsonObject.optString("alias", "[]");

            JSONArray tags = new JSONArray(tagsJson);
            JSONArray alias = new JSONArray(aliasJson);

            ArrayList<String> tagsList = parseStringArray(tags);
            ArrayList<String> aliasList = parseStringArray(alias);

            // Example: tags ["vip"] matches when the local tags contain "vip"; tags ["all"]
            // matches every client without checking local tags; tags [] with alias ["u1"] matches
            // only when the local alias is "u1".
            boolean messageToMyTag = tagsList.contains("all");
            if (!messageToMyTag) {
                for (String tag : tagsList) {
                    if (JPushTagManager.getTags().contains(tag)) {
                        messageToMyTag = true;
                        break;
                    }
                }
            }
            boolean messageToMyAlias = aliasList.contains(JPushTagManager.getAlias());
            if (messageToMyTag || messageToMyAlias) {
                tagUseless = false;
            } else {
                Logger.d("MFLink-CustomPushMessageHandler", "not message to me");
            }
        } catch (JSONException e) {
            Logger.d("MFLink-CustomPushMessageHandler", "parse message failed with JSONException");
        }

        if (!tagUseless) {
            dispatchPushMessage(jsonObject);
        }
    }

    /**
     * Picks a room index from a random UUID's hash. Java's % keeps the hash's sign, so the
     * remainder lies between -(count-1) and count-1, and the sign is dropped afterward. Example
     * with count 10: hash -1234567 gives -7, stored as "7". A count of zero makes % throw
     * ArithmeticException.
     */
    public void initChatRoomId(int CHATROOM_ID_COUNT) {
        int hashCode = UUID.randomUUID().hashCode();
        Logger.d("MFLink-CustomPushMessageHandler", "hashCode: " + hashCode);
        // Prepare ChatRoomId for pushing message
        hashCode = hashCode % CHATROOM_ID_COUNT;
        CustomPushMessageHandler.chatRoomId = "" + (hashCode >= 0 ? hashCode : -hashCode);
        Logger.d("MFLink-CustomPushMessageHandler", "CHATROOM_ID_PUSH: " + CustomPushMessageHandler.chatRoomId);
    }

    public void registerListener() {
        if (!registered) {
            registered = true;
            RongIMManager.getInstance().addMessageListener(this);
        }
    }


    /**
     * The first run comes 30 minutes after the call, then every 30 minutes (1,800,000 ms); the log
     * line is written even when the timer was already running.
     */
    public void startHeartbeat() {
        if (heartbeatTimer == null && heartbeatTask == null) {
            heartbeatTimer = new Timer();
            heartbeatTask = new HeartbeatTask();
            heartbeatTimer.schedule(heartbeatTask, 30 * 60 * 1000, 30 * 60 * 1000);
        }
        Logger.d("MFLink-CustomPushMessageHandler", "mRongIMHeartbeatTimer is started");
    }

    /**
     * A cancelled Timer cannot take new tasks, so both fields are cleared and the next
     * startHeartbeat builds a fresh Timer and task.
     */
    public void stopHeartbeat() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        Logger.d("MFLink-CustomPushMessageHandler", "mRongIMHeartbeatTimer is stopped");
    }


    /**
     * Held weakly so this long-lived singleton does not keep the service alive; null drops the
     * reference, and dispatchPushMessage then treats the service as absent.
     */
    public void setFloatingService(FloatingService instance) {
        if (instance == null) {
            floatingServiceRef = null;
        } else {
            floatingServiceRef = new WeakReference<>(instance);
        }
    }
}
