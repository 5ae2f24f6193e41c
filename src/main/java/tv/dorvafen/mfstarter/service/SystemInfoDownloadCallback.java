/*
 * Handles the string result of the system info request and retries it when needed. A non-empty
 * result for Globals.systemInfoUrl is logged and given to parseSystemInfo. If that accepts it, the
 * result is stored with a timestamp in the shared preferences. A null, empty or rejected result
 * sleeps and then calls loadSystemInfo again, with systemInfoTryCount choosing the delay or the
 * stop. No in-progress flag is cleared on any path here.
 */
package tv.dorvafen.mfstarter.service;

import android.content.SharedPreferences;

import tv.dorvafen.mfstarter.utils.Logger;

class SystemInfoDownloadCallback implements HttpRequestTask.ResultCallback {
    final MFStarterService service;
    /**
     * Fallback info, parsed only when the try count is exactly 5. Its parse result is ignored, and
     * the reload still follows.
     */
    final String savedSystemInfo;

    SystemInfoDownloadCallback(MFStarterService service, String savedSystemInfo) {
        this.service = service;
        this.savedSystemInfo = savedSystemInfo;
    }

    @Override
    public void onDownloadComplete(boolean success, String url, String fileDownloaded) {
    }

    @Override
    public void onRequestResult(String url, String result) {
        if (result != null && !result.isEmpty()) {
            if (url.equals(Globals.systemInfoUrl)) {
                Logger.i("MFLink-ServerService", "system info: " + result);
                // A negative return means a rejection. Trace: count 2 sleeps 60 s and reloads;
                // count 5 parses the saved info, then sleeps 300 s and reloads; count 10 or more
                // returns without another request.
                if (this.service.parseSystemInfo(result) < 0) {
                    try {
                        // On the fifth failure fall back to the saved info, then retry with a longer delay
                        if (this.service.systemInfoTryCount == 5 && !this.savedSystemInfo.isEmpty()) {
                            Logger.d("MFLink-ServerService", "use saved system info");
                            this.service.parseSystemInfo(this.savedSystemInfo);
                        }
                        if (this.service.systemInfoTryCount < 5) {
                            Thread.sleep(60000);
                        } else if (this.service.systemInfoTryCount >= 10) {
                            return;
                        } else {
                            Thread.sleep(300000);
                        }
                        this.service.loadSystemInfo();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                if (MFStarterService.prefs == null) {
                    MFStarterService.prefs = this.service.getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
                }
                SharedPreferences.Editor editor = MFStarterService.prefs.edit();
                editor.putString("systemInfo", result);
                editor.putLong("systemInfoUpdateTime", System.currentTimeMillis());
                // The stored string is the raw response that parseSystemInfo accepted, and commit
                // writes it before returning.
                editor.commit();
                return;
            }
            return;
        }
        Logger.i("MFLink-ServerService", "download system info failed");
        try {
            if (this.service.systemInfoTryCount == 5 && !this.savedSystemInfo.isEmpty()) {
                Logger.d("MFLink-ServerService", "use saved system info");
                this.service.parseSystemInfo(this.savedSystemInfo);
            }
            if (this.service.systemInfoTryCount < 5) {
                Thread.sleep(60000);
            } else if (this.service.systemInfoTryCount < 10) {
                Thread.sleep(300000);
            } else {
                return;
            }
            this.service.loadSystemInfo();
        } catch (InterruptedException e2) {
            // An interrupted sleep stops the retry chain, and no further request is made.
            e2.printStackTrace();
        }
    }
}
