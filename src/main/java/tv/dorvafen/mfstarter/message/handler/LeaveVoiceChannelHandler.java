/*
 * Leaves the voice channel on behalf of the sending user and replies with a
 * "leaveVoiceChannelResult" that holds the outcome.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;

public class LeaveVoiceChannelHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        Peer peer = message.getSender();
        // Stays empty when no sender peer is present; the service is still called with it.
        String userId = "";
        if (peer != null) {
            userId = peer.getId();
        }
        // The second argument is always the empty string here.
        boolean result = MFStarterService.leaveVoiceChannel(userId, "");
        // The leave has already been attempted, so only the reply depends on a uuid.
        if (message.getUuid() == null) {
            return;
        }

        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", result);
        if (!result) {
            builder.setError(-32000);
        }
        builder.putExtra("type", "leaveVoiceChannelResult");
        sendResult(builder.toJson());
    }
}
