package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.listener.RongIMManager;

class RongTokenCallback extends RongIMManager.TokenCallback {
    final MFStarterService service;

    RongTokenCallback(MFStarterService service) {
        this.service = service;
    }

    /**
     * A connect happens only on every second successful token: the first sets tokenPending, and
     * the next connects and clears it. Failed results leave tokenPending unchanged.
     */
    @Override
    public void onTokenResult(boolean success, String token) {
        if (!success) {
            return;
        }
        if (this.service.tokenPending) {
            RongIMManager.getInstance().connect(token, (RongIMClient.ConnectCallback) null);
            this.service.tokenPending = false;
            return;
        }
        this.service.tokenPending = true;
    }
}
