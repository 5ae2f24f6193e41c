/*
 * Callback for a Rong IM heartbeat send, built with CustomPushMessageHandler's heartbeat task.
 * Both outcomes are logged at info level under that handler's tag, and an error is logged with its
 * code value and message.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * Only logs the send outcome. A failed heartbeat is not retried; the next attempt is the next
 * timer tick.
 */
class PushHeartbeatSendCallback extends RongIMClient.SendMessageCallback {
    final CustomPushMessageHandler.HeartbeatTask heartbeatTask;

    PushHeartbeatSendCallback(CustomPushMessageHandler.HeartbeatTask heartbeatTask) {
        this.heartbeatTask = heartbeatTask;
    }

    @Override
    public void onError(Integer messageId, final RongIMClient.ErrorCode errorCode) {
        Logger.i("MFLink-CustomPushMessageHandler", "rong im send heartbeat message error:" + errorCode.getValue() + " " + errorCode.getMessage());
    }

    @Override
    public void onSuccess(Integer messageId) {
        Logger.i("MFLink-CustomPushMessageHandler", "rong im send heartbeat message success");
    }
}
