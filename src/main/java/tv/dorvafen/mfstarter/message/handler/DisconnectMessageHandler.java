/*
 * Handles a disconnect request by stopping the named receiver and then replying. The danmaku
 * receiver is stopped directly through MFStarterService; the native player and every other id are
 * stopped by a broadcast. The reply is true in all three cases and false only when the receiver id
 * is missing. Because the broadcasts are fire-and-forget, true means the stop was requested, not
 * that the receiver confirmed it.
 */
package tv.dorvafen.mfstarter.message.handler;

import android.content.Intent;
import android.util.Log;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFStarterService;

public class DisconnectMessageHandler extends BaseMessageHandler {
    private String uuid;

    /**
     * Same reply shape as a connect reply but with type "disconnectResult"; on false it adds
     * -32000, and with a null uuid it sends nothing.
     */
    public void sendDisconnectResult(boolean result) {
        if (uuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(uuid);
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "disconnectResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage busMessage) {
        uuid = busMessage.getUuid();
        String receiverAppId = busMessage.getReceiverAppKey();

        if (receiverAppId == null) {
            Log.w("DisconnectMessageHandler", "Connect failed. receiver app id is null");
            sendDisconnectResult(false);
            return;
        }

        if (receiverAppId.equals("~mflinkdanmaku")) {
            MFStarterService.stopFlintDanmaku();
        } else if (receiverAppId.equals("~mflinkplayer")) {
            Intent intent = new Intent("mflink.action.stop_nativeplayer");
            Globals.getContext().sendBroadcast(intent);
        } else {
            Intent accepter = new Intent("mflink.action.stop_localreceiver");
            Globals.getContext().sendBroadcast(accepter);
        }

        // Reached after all three branches, without waiting for the receiver to stop.
        sendDisconnectResult(true);

    }
}
