/*
 * Stops playback for an optional request id and replies with the boolean outcome.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.activity.PlayerActivity;
import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;

public class PlayerStopHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        HashMap<String, Object> extras = message.getExtras();
        int requestId = 0;
        // The request id is decoded as a Double and truncated, so 4.7 becomes 4; it is 0 when the
        // key is absent.
        if (extras.containsKey("requestId")) {
            requestId = ((Double) extras.get("requestId")).intValue();
        }
        boolean result = PlayerActivity.stopMedia(requestId);

        // The stop has already happened at this point; only the reply needs a uuid.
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
