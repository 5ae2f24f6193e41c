/*
 * Keeps one shared wrapper around RongIMClient that holds login state and routes SDK events to app
 * listeners. Callers first call init, which creates the client and installs the message and status
 * listeners. They then call fetchToken to get a token over HTTP and connect to log in. The
 * package's callback wrappers update the connection fields and connect time as results arrive. The
 * chat room and send methods return only whether the request was handed to the client; the real
 * outcome arrives on the callbacks.
 */
package tv.dorvafen.mfstarter.listener;

import android.content.Context;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;

import tv.dorvafen.mfstarter.service.HttpRequestTask;
import tv.dorvafen.mfstarter.utils.Logger;

public class RongIMManager {
    private static RongIMManager instance = null;
    private Context mContext = null;

    /**
     * Set on each successful connect and -1 until then. Incoming messages sent earlier than this
     * value are ignored.
     */
    long connectTime = -1;

    /**
     * Set through setUserId, read by getUserId and written into the incoming message log.
     */
    String userId = "";
    private String token = "";
    /**
     * Written by ConnectCallbackWrapper: true after onSuccess, and false after onError or
     * onTokenIncorrect. connecting stays true from connect until one of those arrives.
     */
    boolean mConnected = false;
    boolean connecting = false;
    /**
     * Holds the last status reported by ConnectionStatusHandler, and stays DISCONNECTED until the
     * first change.
     */
    RongIMClient.ConnectionStatusListener.ConnectionStatus mConnectionStatus = RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    /**
     * Both lists are walked by index on each event. add accepts the same listener twice, and
     * remove drops only its first occurrence.
     */
    ArrayList<MessageListener> messageListeners = new ArrayList<>();
    ArrayList<ConnectionStatusCallback> statusListeners = new ArrayList<ConnectionStatusCallback>();


    private RongIMManager(){}

    /**
     * The instance is created on the first call, and the same object is returned on every later
     * call.
     */
    public static RongIMManager getInstance() {
        if (instance == null) {
            instance = new RongIMManager();
        }

        return instance;
    }


    /**
     * Uses the same checks as joinChatRoom: it returns false for a null or blank id or a missing
     * client. True only means the request was passed on, with the result going to callback, which
     * may be null.
     */
    public boolean quitChatRoom(String targetId, RongIMClient.OperationCallback callback) {
        if (targetId == null || targetId.trim().isEmpty()) {
            Logger.i("MFLink-RongIMManager", "quit chatroom failed! chatRoomId is null or empty");
            return false;
        }
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "quit chatroom failed! RongIMClient not inited!");
            return false;
        }

        RongIMClient.getInstance().quitChatRoom(targetId, new QuitChatRoomCallbackWrapper(this, callback));

        return true;
    }

    /**
     * Returns false when the room id is null or blank or RongIMClient is not initialized. True means
     * the request was handed to the client and the result arrives on callback. defMessageCount is
     * passed on unchanged.
     */
    public boolean joinChatRoom(String targetId, int defMessageCount, RongIMClient.OperationCallback callback) {
        if (targetId == null || targetId.trim().isEmpty()) {
            Logger.i("MFLink-RongIMManager", "join chatroom failed! chatRoomId is null or empty");
            return false;
        }
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "join chatroom failed! RongIMClient not inited!");
            return false;
        }

        RongIMClient.getInstance().joinChatRoom(targetId, defMessageCount, new JoinChatRoomCallbackWrapper(this, callback));

        return true;
    }

    /**
     * Returns at once, because the HTTP GET runs on a new thread. The response goes to
     * TokenRequestHandler, which stores a non-empty token with setToken and reports it on
     * callback. userId is appended to the request path as given.
     */
    public void fetchToken(String userId, TokenCallback callback) {
        Logger.d("MFLink-RongIMManager", "get tv token from server, userId:" + userId);
        String stringUrl = "https://sdk.vendor.example/v1/user/login/tv/" + userId;
        final TokenRequestHandler handler = new TokenRequestHandler(this, callback);
        HttpRequestTask task = new HttpRequestTask(stringUrl, handler, null);
        task.setMethod("GET");
        new Thread(task).start();
    }

    /**
     * Receives true with the token, or false with null when the response is empty, not JSON, or
     * has no token.
     */
    public abstract static class TokenCallback {
        public abstract void onTokenResult(boolean success, String token);
    }

    public void addStatusListener(ConnectionStatusCallback listener) {
        statusListeners.add(listener);
    }

    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    /**
     * Only the send callback is wrapped for logging; resultCallback goes to the client unchanged.
     */
    public boolean sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent, String pushData, RongIMClient.SendMessageCallback callback, RongIMClient.ResultCallback<Message> resultCallback) {
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "send message failed! RongIMClient not inited!");
            return false;
        }

        RongIMClient.getInstance().sendMessage(type, targetId, content, pushContent, pushData, new SendMessageCallbackAdapter(this, callback), resultCallback);

        return true;
    }

    /**
     * Builds a text Message carrying the given extra for this conversation, and sends it with no
     * push content or push data.
     */
    public boolean sendTextMessage(Conversation.ConversationType type, String targetId, String txt, String extra, IRongCallback.ISendMessageCallback callback) {
        TextMessage msgContent =  new TextMessage(txt);
        msgContent.setExtra(extra);

        Message newMessage = new Message();
        newMessage.setContent(msgContent);

        newMessage.setConversationType(type);
        newMessage.setTargetId(targetId);

        return sendMessage(newMessage, callback);
    }

    public boolean sendMessage(Message newMessage, IRongCallback.ISendMessageCallback callback) {
        return sendMessage(newMessage, null, null, callback);
    }
    /**
     * pushContent and pushData may be null, which is what the two-argument overload passes.
     */
    public boolean sendMessage(Message newMessage, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "send message failed! RongIMClient not inited!");
            return false;
        }

        RongIMClient.getInstance().sendMessage(newMessage, pushContent, pushData, new SendMessageCallbackWrapper(this, callback));

        return true;
    }

    /**
     * connecting is set before the client call, and ConnectCallbackWrapper clears it on success,
     * error or an incorrect token. A blank token or a missing client returns false without
     * touching the flags. The token given here is not stored in the token field.
     */
    public boolean connect(String token, RongIMClient.ConnectCallback callback) {

        if (token == null || token.trim().isEmpty()) {
            Logger.i("MFLink-RongIMManager", "RongIM connect failed! token is null or empty");
            return false;
        }
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "RongIM connect failed! RongIMClient not inited!");
            return false;
        }

        connecting = true;
        RongIMClient.connect(token, new ConnectCallbackWrapper(this, callback));
        return true;
    }

    public void removeStatusListener(ConnectionStatusCallback listener) {
        statusListeners.remove(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        messageListeners.remove(listener);
    }


    /**
     * Returns false for a null context, a blank key, or a client still missing after init. On
     * success it installs the message and status listeners, so init must run before connect for
     * events to be routed.
     */
    public boolean init(Context context, String appKey) {

        if (context == null) {
            Logger.i("MFLink-RongIMManager", "init RongIM with null context");
            return false;
        }
        if (appKey == null || appKey.trim().isEmpty()) {
            Logger.i("MFLink-RongIMManager", "init RongIM with null or empty app key");
            return false;
        }

        mContext = context;
        RongIMClient.init(mContext, appKey);
        if (RongIMClient.getInstance() == null) {
            Logger.i("MFLink-RongIMManager", "init RongIMClient failed");
            return false;
        }
        registerListeners();

        return true;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }


    public String getUserId() {
        return userId;
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }

    /**
     * The chat room, send, connect and listener methods check this first, and return false when
     * getInstance is null.
     */
    public boolean isInited() {
        return RongIMClient.getInstance() != null;
    }


    /**
     * init calls this method. Each call creates new listener objects bound to this manager.
     */
    public boolean registerListeners() {
        if (!isInited()) {
            Logger.i("MFLink-RongIMManager", "register listeners failed! RongIMClient not inited!");
            return false;
        }

        RongIMClient.setOnReceiveMessageListener(new MessageReceiveListener(this));
        RongIMClient.setConnectionStatusListener(new ConnectionStatusHandler(this));

        return true;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void setUserId(String userIdVal) {
        userId = userIdVal;
    }
}
