/*
 * Sets the speaker mute state from the boolean under "muteSpeaker" in the extras, on behalf of the
 * sender. It replies with a "muteVoiceChannelResult" holding the outcome.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;

public class MuteSpeakerHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        HashMap<String, Object> extras = message.getExtras();
        // Unboxing into a primitive throws if the key is missing (null) or the value is not a
        // Boolean, before any service call is made.
        boolean muteSpeaker = (Boolean) extras.get("muteSpeaker");
        Peer peer = message.getSender();
        String userId = "";
        if (peer != null) {
            userId = peer.getId();
        }
        // As in the other sender-based handlers, the user id is empty when there is no peer, and
        // the last argument is always empty.
        boolean result = MFStarterService.setMuted(muteSpeaker, userId, "");
        if (message.getUuid() == null) {
            return;
        }

        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", result);
        if (!result) {
            builder.setError(-32000);
        }
        builder.putExtra("type", "muteVoiceChannelResult");
        sendResult(builder.toJson());
    }
}
