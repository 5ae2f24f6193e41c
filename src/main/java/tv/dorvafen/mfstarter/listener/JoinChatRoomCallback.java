/*
 * Handles the result of rejoining the push chat room after a successful connect. A failure is only
 * logged, while a success restarts the push handler's heartbeat.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.service.CustomPushMessageHandler;
import tv.dorvafen.mfstarter.utils.Logger;

class JoinChatRoomCallback extends RongIMClient.OperationCallback {
    final ConnectCallbackWrapper parent;

    JoinChatRoomCallback(ConnectCallbackWrapper parent) {
        this.parent = parent;
    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        Logger.d("MFLink-RongIMManager", "join chatroom[" + CustomPushMessageHandler.chatRoomId + "] failed. error:" + errorCode.getValue() + " " + errorCode.getMessage());
    }

    @Override
    public void onSuccess() {
        Logger.d("MFLink-RongIMManager", "join chatroom[" + CustomPushMessageHandler.chatRoomId + "] success");
        // Stop is called before start, so each successful join restarts the heartbeat from the
        // beginning.
        CustomPushMessageHandler.getInstance().stopHeartbeat();
        CustomPushMessageHandler.getInstance().startHeartbeat();
    }
}
