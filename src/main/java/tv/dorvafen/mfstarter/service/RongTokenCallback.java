package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.listener.RongIMManager;

class RongTokenCallback extends RongIMManager.TokenCallback {
    final MFStarterService service;

    RongTokenCallback(MFStarterService service) {
        this.service = service;
    }

    /**
     * The token and the chat app key (parseSystemKey) meet at connectToggle: whichever comes first
     * sets it, and the second connects and clears it. Failed results leave connectToggle unchanged.
     */
    @Override
    public void onTokenResult(boolean success, String token) {
        if (!success) {
            return;
        }
        if (this.service.connectToggle) {
            RongIMManager.getInstance().connect(token, null);
            this.service.connectToggle = false;
            return;
        }
        this.service.connectToggle = true;
    }
}
