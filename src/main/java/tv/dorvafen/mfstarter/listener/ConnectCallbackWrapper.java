/*
 * Forwards the result of a RongIMClient connect attempt to the caller's callback, after first
 * updating RongIMManager's connected and connecting flags. On success it also records the connect
 * time, which MessageReceiveListener uses to drop older messages. It then leaves each chat room
 * conversation except the push room and the floating window's room, and rejoins the push room,
 * whose join result JoinChatRoomCallback handles.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

import tv.dorvafen.mfstarter.service.CustomPushMessageHandler;
import tv.dorvafen.mfstarter.service.FloatingService;
import tv.dorvafen.mfstarter.utils.Logger;

class ConnectCallbackWrapper extends RongIMClient.ConnectCallback {
    final RongIMManager manager;
    final RongIMClient.ConnectCallback callback;

    ConnectCallbackWrapper(RongIMManager parent, RongIMClient.ConnectCallback callback) {
        this.manager = parent;
        this.callback = callback;
    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        Logger.i("MFLink-RongIMManager", "RongIM connect onError, ErrorCode: " + errorCode);
        // Both flags are cleared on every failure path, so isConnecting reports false once the
        // attempt has ended, whatever the outcome.
        manager.mConnected = false;
        manager.connecting = false;
        if (callback != null) {
            callback.onError(errorCode);
        }
    }

    @Override
    public void onSuccess(String s) {
        Logger.d("MFLink-RongIMManager", "RongIM connect onSuccess");
        manager.mConnected = true;
        manager.connecting = false;
        // MessageReceiveListener ignores any message whose sent time is earlier than this value,
        // so messages sent before this reconnect are dropped.
        manager.connectTime = System.currentTimeMillis();
        if (callback != null) {
            callback.onSuccess(s);
        }

        // The caller's callback has already run before this cleanup. A null list skips the
        // cleanup, but the push room is still rejoined below.
        List<Conversation> list = RongIMClient.getInstance().getConversationList(Conversation.ConversationType.CHATROOM);

        if (list != null) {
            Logger.i("MFLink-RongIMManager", "conversation list size:" + list.size());
            for (int i = 0; i < list.size(); i++) {
                Conversation bean = list.get(i);
                String targetId = bean.getTargetId();
                Logger.i("MFLink-RongIMManager", "conversatioin id:" + targetId + " type:" + bean.getConversationType());
                // leave chat rooms other than the push room and the floating window's room
                if (!targetId.equals(CustomPushMessageHandler.chatRoomId) && !targetId.equals(FloatingService.getChatRoomId())) {
                    // No callback is passed, so the results of these quits are discarded.
                    manager.quitChatRoom(bean.getTargetId(), null);
                }
            }
        }

        // Rejoins the push chat room after every successful connect, with a default message count
        // of 1. If the client is not initialized, joinChatRoom returns false and nothing is
        // joined.
        manager.joinChatRoom(CustomPushMessageHandler.chatRoomId, 1, new JoinChatRoomCallback(this));
    }

    @Override
    public void onTokenIncorrect() {
        Logger.i("MFLink-RongIMManager", "RongIM connect onTokenIncorrect");
        manager.mConnected = false;
        manager.connecting = false;
        if (callback != null) {
            callback.onTokenIncorrect();
        }
    }
}
