/*
 * Turns the token server's HTTP response into a result for RongIMManager.fetchToken. A non-empty
 * token field is saved to the app's private preferences when a global context exists, set on the
 * manager, and reported as success. A null or empty body, invalid JSON, or a missing or empty
 * token field reports false with a null token.
 */
package tv.dorvafen.mfstarter.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.HttpRequestTask;

class TokenRequestHandler implements HttpRequestTask.ResultCallback {
    final RongIMManager manager;
    final RongIMManager.TokenCallback callback;

    TokenRequestHandler(RongIMManager parent, RongIMManager.TokenCallback callback) {
        this.manager = parent;
        this.callback = callback;
    }

    @Override
    public void onDownloadComplete(boolean result, String url, String path) {
    }

    @Override
    public void onRequestResult(String url, String stringDownloaded) {

        Log.d("MFLink-RongIMManager", "get tv token from server, response received");
        if (stringDownloaded != null && !stringDownloaded.isEmpty()) {
            JSONObject jsonToken;
            try {
                jsonToken = new JSONObject(stringDownloaded);
                // With an empty default, a missing token and an empty one take the same failure
                // path: both {"token":""} and {} report false.
                String token = jsonToken.optString("token", "");
                if (token.isEmpty()) {
                    Log.i("MFLink-RongIMManager", "get tv token from server failed, token is empty");
                    if (callback != null) {
                        callback.onTokenResult(false, null);
                    }
                } else {
                    Log.d("MFLink-RongIMManager", "get tv token from server, token received");
                    // Without a context the token is not persisted, but it is still set on the
                    // manager and reported.
                    if (Globals.getContext() != null) {
                        SharedPreferences sharedPreferences = Globals.getContext().getSharedPreferences("danmaku_info", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("uniqueIdtoken", token);
                        // commit writes synchronously, so the token is saved before the manager
                        // and callback see it.
                        edit.commit();
                    }
                    manager.setToken(token);
                    if (callback != null) {
                        callback.onTokenResult(true, token);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onTokenResult(false, null);
                }
            }

        } else {
            Log.w("MFLink-RongIMManager", "get tv token from server failed");
            if (callback != null) {
                callback.onTokenResult(false, null);
            }
        }
    }
}
