/*
 * Reads the channel id, extra info, numeric user id and audio flag from the message extras and
 * passes them, with the sender id, to MFStarterService.onJoinVoiceChannel. When the message has a
 * uuid, it replies with that call's boolean as "joinVoiceChannelResult", adding -32000 on failure.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;

public class JoinVoiceChannelHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        HashMap<String, Object> extras = busMessage.getExtras();
        String channelId = (String) extras.get("channelId");
        String extraInfo = (String) extras.get("extraInfo");
        // Numbers in extras are held as Double; intValue truncates, so 12345.0 becomes 12345. A
        // missing key throws NullPointerException here.
        int linkUid = ((Double) extras.get("userId")).intValue();
        // Unboxing also throws NullPointerException if "requestAudio" is absent.
        boolean requestAudio = (Boolean) extras.get("requestAudio");
        Peer sender = busMessage.getSender();
        String senderId;
        if (sender != null) {
            senderId = sender.getId();
        } else {
            // A missing sender is passed as the empty string rather than null.
            senderId = "";
        }

        boolean ok = MFStarterService.onJoinVoiceChannel(channelId, extraInfo, linkUid, requestAudio, senderId, "");

        if (busMessage.getUuid() != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", ok);
            if (!ok) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "joinVoiceChannelResult");
            sendResult(builder.toJson());
        }
    }
}
