/*
 * Handles the string result of the system key request and retries it when needed. A non-empty
 * result for Globals.systemKeyInfoUrl goes to the service's parseSystemKey. Once that accepts it,
 * the result is saved with a timestamp in the shared preferences and the static
 * downloadingSystemKey flag is cleared. A null, empty or rejected result sleeps and then calls
 * downloadSystemKey again. The service's systemKeyTryCount picks the delay or the stop, and this
 * class reads it but never changes it.
 */
package tv.dorvafen.mfstarter.service;

import android.content.SharedPreferences;

import tv.dorvafen.mfstarter.utils.Logger;

class AppKeyDownloadCallback implements HttpRequestTask.ResultCallback {
    final MFStarterService service;
    /**
     * Fallback key, parsed only when the try count is exactly 5. Its parse result is ignored, and
     * the retry still runs.
     */
    final String savedAppKey;

    AppKeyDownloadCallback(MFStarterService service, String savedAppKey) {
        this.service = service;
        this.savedAppKey = savedAppKey;
    }

    @Override
    public void onDownloadComplete(boolean success, String url, String fileDownloaded) {
    }

    @Override
    public void onRequestResult(String url, String result) {
        if (result != null && !result.isEmpty()) {
            if (url.equals(Globals.systemKeyInfoUrl)) {
                // A negative return means the key was rejected. Trace: count 3 sleeps 60 s and
                // requests again; count 5 parses the saved key, then sleeps 300 s; count 10 or
                // more clears the flag and stops.
                if (this.service.parseSystemKey(result) < 0) {
                    try {
                        // On the fifth failure fall back to the saved key, then retry with a longer delay
                        if (this.service.systemKeyTryCount == 5 && !this.savedAppKey.isEmpty()) {
                            Logger.d("MFLink-ServerService", "use saved system appkey");
                            this.service.parseSystemKey(this.savedAppKey);
                        }
                        if (this.service.systemKeyTryCount < 5) {
                            Thread.sleep(60000);
                        } else if (this.service.systemKeyTryCount >= 10) {
                            MFStarterService.downloadingSystemKey = false;
                            return;
                        } else {
                            Thread.sleep(300000);
                        }
                        this.service.downloadSystemKey();
                        return;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        MFStarterService.downloadingSystemKey = false;
                        return;
                    }
                }
                MFStarterService.downloadingSystemKey = false;
                if (MFStarterService.prefs == null) {
                    MFStarterService.prefs = this.service.getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
                }
                SharedPreferences.Editor editor = MFStarterService.prefs.edit();
                editor.putString("systemKey", result);
                editor.putLong("systemKeyUpdateTime", System.currentTimeMillis());
                // commit writes synchronously, so the key and its time are stored before the
                // callback returns.
                editor.commit();
                return;
            }
            return;
        }
        // A null or empty body runs the same delay ladder as a rejected key.
        Logger.i("MFLink-ServerService", "download app key failed");
        try {
            if (this.service.systemKeyTryCount == 5 && !this.savedAppKey.isEmpty()) {
                Logger.d("MFLink-ServerService", "use saved system appkey");
                this.service.parseSystemKey(this.savedAppKey);
            }
            if (this.service.systemKeyTryCount < 5) {
                Thread.sleep(60000);
            } else if (this.service.systemKeyTryCount < 10) {
                Thread.sleep(300000);
            } else {
                MFStarterService.downloadingSystemKey = false;
                return;
            }
            this.service.downloadSystemKey();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            MFStarterService.downloadingSystemKey = false;
        }
    }
}
