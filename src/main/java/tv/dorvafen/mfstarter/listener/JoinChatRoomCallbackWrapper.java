/*
 * Passes a chat room join result straight through to the optional callback given to
 * RongIMManager.joinChatRoom. With a null callback the result is dropped, and the manager
 * reference is kept but never read here.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

class JoinChatRoomCallbackWrapper extends RongIMClient.OperationCallback {
    final RongIMManager manager;
    final RongIMClient.OperationCallback callback;

    JoinChatRoomCallbackWrapper(RongIMManager parent, RongIMClient.OperationCallback callback) {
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
