/*
 * Handles the reply to an extra-resource request made through HttpRequestTask and decides between
 * keeping the reply and retrying. If the reply is non-empty and the service parses it without a
 * negative result, it is stored in shared preferences with a timestamp. An empty reply or a failed
 * parse leads to a retry after one minute, as long as the service's try counter is below 5. When
 * that counter is exactly 2, the saved copy given at construction is parsed first as a fallback.
 */
package tv.dorvafen.mfstarter.service;

import tv.dorvafen.mfstarter.utils.Logger;

class ExtraResourceListener implements HttpRequestTask.ResultCallback {
    final MFStarterService service;
    final String savedExtraResource;

    ExtraResourceListener (MFStarterService starterService, String savedResource) {
        service = starterService;
        savedExtraResource = savedResource;
    }

    @Override
    public void onDownloadComplete(boolean success, String url, String filePath) {
    }

    @Override
    public void onRequestResult(String request, String result) {
        if (result != null && !result.isEmpty()) {
            Logger.d("MFLink-ServerService", "extra resource result: " + result);
            if (service.parseExtraResource(result) < 0) {
                try {
                    if (service.extraResourceTryCount == 2 && !savedExtraResource.isEmpty()) {
                        Logger.d("MFLink-ServerService", "use saved extra resource");
                        service.parseExtraResource(savedExtraResource);
                    }
                    // Thread.sleep blocks whichever thread delivered this callback for 60000 ms
                    // before the next download is started.
                    if (service.extraResourceTryCount < 5) {
                        Thread.sleep(60000L);
                        service.downloadExtraResource();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // prefs is static state shared through MFStarterService and is created here only
                // if nothing has set it yet.
                if (MFStarterService.prefs == null) {
                    MFStarterService.prefs = service.getSharedPreferences(Globals.getServerName(), Globals.getLogLevel());
                }
                // commit() writes synchronously, so the reply and its update time are saved before
                // this callback returns.
                MFStarterService.prefs.edit().putString("extraResource", result).putLong("extraResourceUpdateTime", System.currentTimeMillis()).commit();
            }
        } else {
            Logger.i("MFLink-ServerService", "download extra resource failed");
            try {
                if (service.extraResourceTryCount == 2 && !savedExtraResource.isEmpty()) {
                    Logger.d("MFLink-ServerService", "use saved extra resource");
                    service.parseExtraResource(savedExtraResource);
                }
                if (service.extraResourceTryCount < 5) {
                    Thread.sleep(60000L);
                    service.downloadExtraResource();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
