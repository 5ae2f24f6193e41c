package tv.dorvafen.mfstarter.activity;

import android.os.Handler;
import android.os.Message;

class SplashHandler extends Handler {
    final SplashActivity splashActivity;

    SplashHandler(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    /**
     * Only message 1 does anything: it calls startMainActivity; every other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                this.splashActivity.startMainActivity();
                return;
            default:
                return;
        }
    }
}
