/*
 * Handles the positive button of the bind confirmation dialog. A temporary bind request is
 * accepted locally at once and its sender is recorded as bound. Any other request is sent as a
 * POST to the binding server on a new thread, and BindResponseCallback later reports the outcome
 * through the same request object.
 */
package tv.dorvafen.mfstarter.service;

import android.content.DialogInterface;
import android.util.Log;

import java.util.HashMap;

import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.message.handler.BindMessageHandler;
import tv.dorvafen.mfstarter.message.handler.BindTempHandler;

class BindConfirmListener implements DialogInterface.OnClickListener {

    final MFStarterService service;
    final BindMessageHandler bindRequest;

    BindConfirmListener(MFStarterService service, BindMessageHandler bindRequest) {
        this.service = service;
        this.bindRequest = bindRequest;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        // The runtime type of the request alone chooses the path: only BindTempHandler instances
        // skip the server.
        if (bindRequest instanceof BindTempHandler) {
            //处理临时绑定
            bindRequest.sendBindResult(true);
            BindTempHandler.addBoundUser(bindRequest.getSenderUserId());
        } else {
            //向服务器发送绑定请求
            Log.w("MFLink-ServerService", "send bind to server");
            String urlTemplate = "https://sdk.vendor.example/v1/binding/user/";
            String encodedUserId = bindRequest.getSenderUserId();
            // The sender user id is appended as it is, as the last path segment.
            String urlToRequest = urlTemplate + encodedUserId;

            // Stays 0 when the service has no link server, so the version parameter is then sent
            // as "0".
            int linkServerVersion = 0;
            if (service.linkServer != null) {
                linkServerVersion = service.linkServer.getLinkServerVersion();
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("name", MFStarterService.deviceName);
            params.put("version", linkServerVersion + "");
            params.put("foundSource", "bind");

            // The callback holds this listener so it can reach bindRequest when the response
            // arrives.
            HttpRequestTask httpRequestTask =
                    new HttpRequestTask(urlToRequest, new BindResponseCallback(this), params);
            HashMap<String, String> headers = new HashMap<>();
            headers.put("MF-App-Key", bindRequest.getSenderAppKey());
            // The app key comes from the request itself, while the token comes from the manager
            // singleton's getToken.
            headers.put("MF-Token", RongIMManager.getInstance().getToken());
            httpRequestTask.setHeaders(headers);
            httpRequestTask.setMethod("POST");
            // Runs the request off the calling thread; the result comes back only through
            // BindResponseCallback.
            new Thread(httpRequestTask).start();
        }
    }

}
