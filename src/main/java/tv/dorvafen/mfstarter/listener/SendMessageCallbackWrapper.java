/*
 * Wraps the ISendMessageCallback used by RongIMManager's Message-based sendMessage overloads,
 * which sendTextMessage also goes through. Each of the three stages (attached, error and success)
 * is logged and then passed, with the same Message object, to the caller's callback if one was
 * given.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import tv.dorvafen.mfstarter.utils.Logger;

class SendMessageCallbackWrapper implements IRongCallback.ISendMessageCallback {
    final IRongCallback.ISendMessageCallback callback;
    final RongIMManager manager;

    SendMessageCallbackWrapper(RongIMManager parent, IRongCallback.ISendMessageCallback callback) {
        this.manager = parent;
        this.callback = callback;
    }

    @Override
    public void onAttached(Message message) {
        Logger.d("MFLink-RongIMManager", "rong im send message, attached");

        if (callback != null) {
            callback.onAttached(message);
        }

    }

    @Override
    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
        // Errors are logged at info level, while the attached and success stages use debug.
        Logger.i("MFLink-RongIMManager", "rong im send message error:" + errorCode.getValue() + " " + errorCode.getMessage());

        if (callback != null) {
            callback.onError(message, errorCode);
        }
    }

    @Override
    public void onSuccess(Message message) {
        Logger.d("MFLink-RongIMManager", "rong im send message success");
        if (callback != null) {
            callback.onSuccess(message);
        }
    }
}
