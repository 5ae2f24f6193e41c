/*
 * Asks PlayerActivity for its play state and, when a uuid is present, replies with it as payload.
 * A null state gives result false, error -32000 and a null payload.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.activity.PlayerActivity;
import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;

public class PlayerStatusHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        HashMap<String, Object> extras = busMessage.getExtras();
        // Gson stores numbers as Double, hence the cast: requestId 7 arrives as 7.0 and becomes 7.
        // An absent key gives 0.
        int requestId = extras.containsKey("requestId") ? ((Double)extras.get("requestId")).intValue() : 0;
        String payload = PlayerActivity.queryCanPlayState(requestId);
        boolean ok = payload != null;

        if (busMessage.getUuid() != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", ok);
            if (!ok) {
                builder.setError(-32000);
            }
            builder.putExtra("payload", payload);
            sendResult(builder.toJson());
        }
    }
}
