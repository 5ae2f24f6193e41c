/*
 * Sits between RongIMClient and the RongIMManager sendMessage overload that takes a
 * SendMessageCallback, logging each result at info level before handing it on. On failure it logs
 * the error code's value and message. With a null caller callback, the result is only logged.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * Logs and forwards sendMessage results. The Integer argument is passed through unchanged to the
 * optional callback.
 */
class SendMessageCallbackAdapter extends RongIMClient.SendMessageCallback {
    final RongIMManager manager;
    final RongIMClient.SendMessageCallback callback;

    SendMessageCallbackAdapter(RongIMManager parent, RongIMClient.SendMessageCallback callback) {
        this.manager = parent;
        this.callback = callback;
    }

    @Override
    public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
        Logger.i("MFLink-RongIMManager", "rong im send message error:" + errorCode.getValue() + " " + errorCode.getMessage());

        if (callback != null) {
            callback.onError(integer, errorCode);
        }
    }

    @Override
    public void onSuccess(Integer integer) {
        Logger.i("MFLink-RongIMManager", "rong im send message success");
        if (callback != null) {
            callback.onSuccess(integer);
        }
    }
}
