/*
 * Blocks the user ids listed under "userIds" in the message extras through the floating service,
 * passing the action name "block" and the sender's id. It then replies with the boolean outcome
 * when the request has a uuid.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class BlockUsersHandler extends BaseMessageHandler {

    @Override
    public void handle(BusMessage message) {
        HashMap<String, Object> extras = message.getExtras();
        // If the value is not a list, this cast throws; if the key is missing, result stays false
        // and the action is skipped.
        ArrayList objIds = (ArrayList) extras.get("userIds");
        boolean result = false;
        Peer peer = message.getSender();
        // Defaults to the empty string when the message has no sender peer.
        String userId = "";
        if (peer != null) {
            userId = peer.getId();
        }
        if (objIds != null) {
            result = FloatingService.onBlockUsers(new JSONArray(objIds), "block", userId, "");
        }
        // The block action has already run, so a message without a uuid is acted on but never
        // answered.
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
