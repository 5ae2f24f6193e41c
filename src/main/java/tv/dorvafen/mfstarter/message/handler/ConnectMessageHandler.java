/*
 * Handles a connect request that names a receiver app: it records the request uuid, registers this
 * handler with MFLinkChannelServer as a pending sender for that receiver, then either answers at
 * once or launches the receiver. If the receiver is already connected it replies true straight
 * away. Otherwise it starts the danmaku service, the native PlayerActivity, or a CrossWalkActivity
 * loaded from the supplied URL, and sends nothing in those three branches. The answer for a launch
 * therefore comes only from a later public sendConnectResult call on this same instance, which is
 * why uuid is kept in a field.
 */
package tv.dorvafen.mfstarter.message.handler;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import tv.dorvafen.mfstarter.activity.CrossWalkActivity;
import tv.dorvafen.mfstarter.activity.PlayerActivity;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;

public class ConnectMessageHandler extends BaseMessageHandler {
    /**
     * Uuid of the last handled message; while it is null, sendConnectResult sends nothing.
     */
    private String uuid;

    /**
     * Builds a reply carrying "result" and type "connectResult", and adds error code -32000 only
     * when result is false. It is a no-op when uuid is null, for example before handle has run or
     * when the message carried no uuid.
     */
    public void sendConnectResult(boolean result) {
        if (uuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(uuid);
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "connectResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage busMessage) {
        Logger.d("MFLink-ConnectMessageHandler", "handle connect message");
        // Stored before any check so that even the missing-app-id failure below can be answered.
        uuid = busMessage.getUuid();
        String receiverAppId = busMessage.getReceiverAppKey();

        if (receiverAppId == null) {
            Logger.w("MFLink-ConnectMessageHandler", "Connect failed. receiver app id is null");
            sendConnectResult(false);
            return;
        }

        // Registration happens before the connected check, so it also happens when the receiver is
        // already running and the reply is sent immediately.
        MFLinkChannelServer.registerPendingSender(receiverAppId, this);

        if (!MFLinkChannelServer.isReceiverConnected(receiverAppId)) {
            HashMap<String, Object> extras = busMessage.getExtras();
            // A missing key gives null, but a non-String value throws ClassCastException here.
            // Only the web branch uses the URL.
            String url = (String) extras.get("receiverAppUrl");

            // The two built-in ids are tested before url, so a null URL does not fail them.
            if (receiverAppId.equals("~mflinkdanmaku")) {
                Logger.d("MFLink-ConnectMessageHandler", "start screenplus receiver app");
                MFStarterService.startFlintDanmaku();
            } else if (receiverAppId.equals("~mflinkplayer")) {
                Logger.d("MFLink-ConnectMessageHandler", "start player receiver app");
                Intent newActivity = new Intent(Globals.getContext(), PlayerActivity.class);
                // NEW_TASK lets the start work from a context that is not an activity; CLEAR_TOP
                // reuses an existing PlayerActivity in its task instead of stacking a second one.
                newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Globals.getContext().startActivity(newActivity);
            } else if (url == null) {
                Logger.w("MFLink-ConnectMessageHandler", "Connect failed. receiver app url is null");
                sendConnectResult(false);
            } else {
                Logger.d("MFLink-ConnectMessageHandler", "start web receiver app");
                Intent newActivity = new Intent(Globals.getContext(), CrossWalkActivity.class);
                // The URL goes to CrossWalkActivity as the intent data.
                newActivity.setData(Uri.parse(url));
                newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Globals.getContext().startActivity(newActivity);
            }
        } else {
            Logger.d("MFLink-ConnectMessageHandler", "receiver app(" + receiverAppId + ") is already running, no need launch");
            sendConnectResult(true);
        }
    }
}
