/*
 * Turns the binding server's reply into a bind result for the request held by the owning
 * BindConfirmListener. Every path ends in exactly one sendBindResult call. It sends true only when
 * the body parses as JSON with code 200, and false for an empty reply, any other code or a parse
 * error.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class BindResponseCallback implements HttpRequestTask.ResultCallback {

    final BindConfirmListener owner;

    BindResponseCallback(BindConfirmListener owner) {
        this.owner = owner;
    }

    /**
     * Does nothing; the bind outcome is handled only in onRequestResult.
     */
    @Override
    public void onDownloadComplete(boolean succeeded, String url, String stringDownloaded) {
    }

    @Override
    public void onRequestResult(String requestedUrl, String requestResult) {
        if (requestResult == null
                || requestResult.isEmpty()) {
            Log.w("MFLink-ServerService",
                    "send bind to server failed. stringDownloaded is null or empty");
            owner.bindRequest.sendBindResult(false);
            return;
        }
        try {
            JSONObject jsonResult = new JSONObject(requestResult);
            // getInt throws if code is missing or not numeric, which lands in the catch and
            // reports failure; for example {"code":"ok"} gives false.
            int resultCode = jsonResult.getInt("code");
            if (resultCode == 200) {
                Log.w("MFLink-ServerService",
                        "send bind to server success");
                owner.bindRequest.sendBindResult(true);
            } else {
                Log.w("MFLink-ServerService",
                        "send bind to server failed with code: " + resultCode);
                owner.bindRequest.sendBindResult(false);
            }
        } catch (JSONException e) {
            Log.w("MFLink-ServerService",
                    "send bind to server failed");
            e.printStackTrace();
            owner.bindRequest.sendBindResult(false);
        }
    }

}
