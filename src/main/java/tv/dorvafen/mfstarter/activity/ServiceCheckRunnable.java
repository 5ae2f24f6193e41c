/*
 * Runnable that asks MFStarterService to check whether danmaku is available. When
 * RongIMClient.getInstance() returns null, it also asks the service to try downloading the system
 * key.
 */
package tv.dorvafen.mfstarter.activity;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.service.MFStarterService;

class ServiceCheckRunnable implements Runnable {
    final MainActivity mainActivity;

    ServiceCheckRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        MFStarterService.checkDanmakuAvailable();
        if (RongIMClient.getInstance() == null) {
            MFStarterService.tryDownloadSystemKey();
        }
    }
}
