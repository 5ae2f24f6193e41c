/*
 * Forwards a chat room quit result to the optional callback passed to RongIMManager.quitChatRoom,
 * and does nothing when that callback is null. ConnectCallbackWrapper quits its stale rooms with a
 * null callback, so those results are discarded.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

class QuitChatRoomCallbackWrapper extends RongIMClient.OperationCallback {
    final RongIMManager manager;
    final RongIMClient.OperationCallback callback;

    QuitChatRoomCallbackWrapper(RongIMManager parent, RongIMClient.OperationCallback callback) {
        this.manager = parent;
        this.callback = callback;
    }

    @Override
    public void onError(RongIMClient.ErrorCode errorCode) {
        if (callback != null) {
            callback.onError(errorCode);
        }

    }

    @Override
    public void onSuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }
}
