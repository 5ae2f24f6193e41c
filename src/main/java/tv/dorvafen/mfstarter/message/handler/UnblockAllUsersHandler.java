/*
 * Clears the block list by passing FloatingService an empty array in update mode, tagged with the
 * sender's id. The result is reported only when a uuid is present, and a failure adds error
 * -32000.
 */
package tv.dorvafen.mfstarter.message.handler;

import org.json.JSONArray;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class UnblockAllUsersHandler extends BaseMessageHandler {

    @Override
    public void handle(BusMessage message) {
        Peer peer = message.getSender();
        // This is the empty string when there is no sender; a sender without an id gives null
        // instead.
        String userId = "";
        if (peer != null) {
            userId = peer.getId();
        }
        boolean result = FloatingService.onBlockUsers(new JSONArray(), "update", userId, "");
        if (message.getUuid() == null) {
            return;
        }
        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", result);
        if (!result) {
            builder.setError(-32000);
        }
        sendResult(builder.toJson());
    }
}
