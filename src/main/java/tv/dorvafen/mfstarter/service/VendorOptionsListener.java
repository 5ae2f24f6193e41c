/*
 * Handles the reply to a vendor options request. A JSON reply with an adSwitch value writes it to
 * the persist.sys.bootvideo.enable system property and logs the value read back. An empty reply or
 * JSON that cannot be parsed makes the service fetch the options again through
 * downloadVendorOptionsFromQiniu.
 */
package tv.dorvafen.mfstarter.service;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.SystemPropertiesUtil;

class VendorOptionsListener implements HttpRequestTask.ResultCallback {
    final MFStarterService service;

    VendorOptionsListener (MFStarterService starterService) {
        service = starterService;
    }

    @Override
    public void onDownloadComplete(boolean success, String url, String filePath) {
    }

    @Override
    public void onRequestResult(String request, String result) {
        Logger.d("MFLink-ServerService", "acme options result: " + result);
        if (result != null && !result.isEmpty()) {
            try {
                int adSwitch = new JSONObject(result).optInt("adSwitch", -1);
                // A valid reply without adSwitch is read as -1: it changes nothing and, unlike a
                // failure, starts no fallback download.
                if (adSwitch != -1) {
                    SystemPropertiesUtil.setProperty("persist.sys.bootvideo.enable", String.valueOf(adSwitch));
                    Logger.d("MFLink-ServerService", "bootvideo: " + SystemPropertiesUtil.getInt("persist.sys.bootvideo.enable", -1));
                    return;
                }
            } catch (JSONException e) {
                Logger.i("MFLink-ServerService", "parse acme options result failed with JSONException");
                service.downloadVendorOptionsFromQiniu();
            }
        } else {
            Logger.i("MFLink-ServerService", "get acme options failed");
            service.downloadVendorOptionsFromQiniu();
        }
    }
}
