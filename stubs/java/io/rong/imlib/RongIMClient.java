// Stand-in for the chat cloud's SDK and its server, which can't be had here: a small cloud that runs in the
// process. A token names the user it was issued for (tokenFor, which the backend stand-in uses too); chat rooms
// keep their members; what this client sends is kept in sentMessages, where the other users (phones) read it;
// deliver() plays the cloud's part for a message that another user sends. Callbacks arrive on the main looper.
package io.rong.imlib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RongIMClient {
    private static RongIMClient instance;
    private static OnReceiveMessageListener receiveListener;
    private static ConnectionStatusListener statusListener;
    private static final Map<String, Set<String>> chatRooms = new HashMap<String, Set<String>>();
    private static final List<Message> sentMessages = new ArrayList<Message>();
    private static int lastMessageId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String currentUserId;

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    public interface ConnectionStatusListener {
        void onChanged(ConnectionStatus status);

        enum ConnectionStatus {
            NETWORK_UNAVAILABLE(-1, "Network is unavailable."),
            CONNECTED(0, "Connect Success."),
            CONNECTING(1, "Connecting"),
            DISCONNECTED(2, "Disconnected"),
            KICKED_OFFLINE_BY_OTHER_CLIENT(3, "Login on the other device, and be kicked offline.");

            private final int value;
            private final String message;

            ConnectionStatus(int value, String message) {
                this.value = value;
                this.message = message;
            }

            public int getValue() {
                return value;
            }

            public String getMessage() {
                return message;
            }
        }
    }

    public enum ErrorCode {
        NOT_CONNECTED(30001, "not connected"),
        TOKEN_INCORRECT(31004, "token incorrect"),
        NOT_IN_CHATROOM(23406, "not in chat room"),
        INVALID_PARAMETER(33003, "invalid parameter");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    public static void init(Context context, String appKey) {
        if (instance == null && appKey != null && !appKey.trim().isEmpty()) {
            instance = new RongIMClient();
        }
    }

    public static RongIMClient getInstance() {
        return instance;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        receiveListener = listener;
    }

    public static void setConnectionStatusListener(ConnectionStatusListener listener) {
        statusListener = listener;
    }

    /** The token that the cloud issues for userId. */
    public static String tokenFor(String userId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("mfstarter-im:" + userId).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder(userId).append('.');
            for (int i = 0; i < 8; i++) {
                token.append(String.format("%02x", digest[i] & 0xff));
            }
            return token.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String userIdOf(String token) {
        int dot = token == null ? -1 : token.lastIndexOf('.');
        if (dot <= 0) {
            return null;
        }
        String userId = token.substring(0, dot);
        return tokenFor(userId).equals(token) ? userId : null;
    }

    public static RongIMClient connect(final String token, final ConnectCallback callback) {
        final RongIMClient client = instance;
        if (client == null) {
            return null;
        }
        final String userId = userIdOf(token);
        client.post(new Runnable() {
            @Override
            public void run() {
                // A bad token ends in onError with TOKEN_INCORRECT here, whereas the real SDK
                // reports it through onTokenIncorrect.
                if (userId == null) {
                    if (callback != null) {
                        callback.onError(ErrorCode.TOKEN_INCORRECT);
                    }
                    return;
                }
                client.currentUserId = userId;
                if (statusListener != null) {
                    statusListener.onChanged(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                }
                if (callback != null) {
                    callback.onSuccess(userId);
                }
            }
        });
        return client;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * Lists only the chat rooms the user is in and ignores types, whereas the real SDK reads its
     * local store and also lists private and other conversations of the asked types.
     */
    public List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation> list = new ArrayList<Conversation>();
        synchronized (chatRooms) {
            for (Map.Entry<String, Set<String>> room : chatRooms.entrySet()) {
                if (room.getValue().contains(currentUserId)) {
                    list.add(new Conversation(Conversation.ConversationType.CHATROOM, room.getKey()));
                }
            }
        }
        return list;
    }

    /**
     * defMessageCount is ignored, so no earlier room messages arrive on joining, as they do from
     * the real SDK.
     */
    public void joinChatRoom(final String roomId, int defMessageCount, final OperationCallback callback) {
        final ErrorCode error = currentUserId == null ? ErrorCode.NOT_CONNECTED
                : roomId == null || roomId.trim().isEmpty() ? ErrorCode.INVALID_PARAMETER : null;
        if (error == null) {
            synchronized (chatRooms) {
                if (!chatRooms.containsKey(roomId)) {
                    chatRooms.put(roomId, new HashSet<String>());
                }
                chatRooms.get(roomId).add(currentUserId);
            }
        }
        finish(callback, error);
    }

    public void quitChatRoom(String roomId, OperationCallback callback) {
        ErrorCode error = currentUserId == null ? ErrorCode.NOT_CONNECTED : null;
        synchronized (chatRooms) {
            Set<String> members = chatRooms.get(roomId);
            if (error == null && (members == null || !members.remove(currentUserId))) {
                error = ErrorCode.NOT_IN_CHATROOM;
            }
        }
        finish(callback, error);
    }

    /**
     * pushContent, pushData and resultCallback are ignored, whereas the real SDK uses the first
     * two for the push shown to offline users and reports the stored message through
     * resultCallback.
     */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
            String pushContent, String pushData, final SendMessageCallback callback,
            ResultCallback<Message> resultCallback) {
        final Message message = new Message();
        message.setConversationType(type);
        message.setTargetId(targetId);
        message.setContent(content);
        final ErrorCode error = route(message);
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        callback.onSuccess(message.getMessageId());
                    } else {
                        callback.onError(message.getMessageId(), error);
                    }
                }
            });
        }
    }

    public void sendMessage(final Message message, String pushContent, String pushData,
            final IRongCallback.ISendMessageCallback callback) {
        final ErrorCode error = route(message);
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // onAttached comes only just before the result here, even on error, whereas
                    // the real SDK calls it once the message is stored locally, ahead of sending.
                    callback.onAttached(message);
                    if (error == null) {
                        callback.onSuccess(message);
                    } else {
                        callback.onError(message, error);
                    }
                }
            });
        }
    }

    /** Messages this client has sent, oldest first: what the other users receive. */
    public static List<Message> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<Message>(sentMessages);
        }
    }

    /**
     * The cloud's part for a message that another user sends: it reaches this client's receive listener when
     * the client is connected and is the private target or a member of the chat room. Returns whether it did.
     */
    public static boolean deliver(String senderUserId, Conversation.ConversationType type, String targetId,
            MessageContent content) {
        final RongIMClient client = instance;
        if (client == null || client.currentUserId == null) {
            return false;
        }
        if (type == Conversation.ConversationType.PRIVATE ? !client.currentUserId.equals(targetId)
                : !client.isMember(targetId)) {
            return false;
        }
        synchronized (chatRooms) {
            if (type == Conversation.ConversationType.CHATROOM) {
                chatRooms.get(targetId).add(senderUserId);
            }
        }
        final Message message = new Message();
        message.setConversationType(type);
        message.setTargetId(type == Conversation.ConversationType.PRIVATE ? senderUserId : targetId);
        message.setSenderUserId(senderUserId);
        message.setContent(content);
        message.setMessageId(nextMessageId());
        message.setSentTime(System.currentTimeMillis());
        client.post(new Runnable() {
            @Override
            public void run() {
                message.setReceivedTime(System.currentTimeMillis());
                if (receiveListener != null) {
                    // left is always 0 here, whereas the real SDK passes how many messages of the
                    // batch are still to come.
                    receiveListener.onReceived(message, 0);
                }
            }
        });
        return true;
    }

    private boolean isMember(String roomId) {
        synchronized (chatRooms) {
            Set<String> members = chatRooms.get(roomId);
            return members != null && members.contains(currentUserId);
        }
    }

    private ErrorCode route(Message message) {
        message.setMessageId(nextMessageId());
        message.setSenderUserId(currentUserId);
        message.setSentTime(System.currentTimeMillis());
        if (currentUserId == null) {
            return ErrorCode.NOT_CONNECTED;
        }
        if (message.getConversationType() == Conversation.ConversationType.CHATROOM && !isMember(message.getTargetId())) {
            return ErrorCode.NOT_IN_CHATROOM;
        }
        synchronized (sentMessages) {
            sentMessages.add(message);
        }
        return null;
    }

    private static synchronized int nextMessageId() {
        return ++lastMessageId;
    }

    private void finish(final OperationCallback callback, final ErrorCode error) {
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess();
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
