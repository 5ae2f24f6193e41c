/*
 * Applies remotely fetched boot-video options to a system property. The reply is a JSON object
 * keyed by channel: the entry for channelKey is used if present, otherwise the "default" entry.
 * That entry's adSwitch value is written to persist.sys.bootvideo.enable. A missing or empty
 * reply, an unparsable body or a missing entry leaves the property untouched and is only logged.
 */
package tv.dorvafen.mfstarter.service;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.SystemPropertiesUtil;

class BootVideoOptionsCallback implements HttpRequestTask.ResultCallback {
    final MFStarterService service;
    final String channelKey;

    BootVideoOptionsCallback(MFStarterService service, String channelKey) {
        this.service = service;
        this.channelKey = channelKey;
    }

    @Override
    public void onDownloadComplete(boolean succeeded, String url, String stringDownloaded) {
    }

    @Override
    public void onRequestResult(String requestedUrl, String requestResult) {
        Logger.d("MFLink-ServerService", "acme options qiniu result: " + requestResult);
        if (requestResult != null && !requestResult.isEmpty()) {
            try {
                JSONObject json = new JSONObject(requestResult);
                JSONObject channelJson;
                // has() decides the fallback, so a channel key mapped to a non-object yields null
                // here and does not fall back to "default".
                if (json.has(channelKey)) {
                    channelJson = json.optJSONObject(channelKey);
                } else {
                    channelJson = json.optJSONObject("default");
                }
                if (channelJson != null) {
                    // -1 marks an absent or unconvertible adSwitch. For example,
                    // {"default":{"adSwitch":0}} with no entry for the channel sets the property
                    // to "0".
                    int adSwitch = channelJson.optInt("adSwitch", -1);
                    if (adSwitch != -1) {
                        SystemPropertiesUtil.setProperty(
                                "persist.sys.bootvideo.enable", adSwitch + "");
                    }
                }
            } catch (JSONException e) {
                Logger.i(
                        "MFLink-ServerService",
                        "parse acme options qiniu result failed with JSONException");
            }
        } else {
            Logger.i("MFLink-ServerService", "get acme options from qiniu failed");
        }
    }
}
