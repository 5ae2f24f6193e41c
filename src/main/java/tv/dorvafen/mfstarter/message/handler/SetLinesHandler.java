/*
 * Sets the maximum number of danmaku lines from the numeric "lines" extra through
 * FloatingService.onSetDanmakuMaxLines, with the sender id, or the empty string when there is no
 * sender. When the message has a uuid it replies with the boolean result, adding -32000 on
 * failure.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class SetLinesHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage busMessage) {
        HashMap<String, Object> extras = busMessage.getExtras();
        // Double to int truncation, so 3.7 becomes 3. A missing key throws NullPointerException on
        // unboxing.
        int lines = ((Double) extras.get("lines")).intValue();
        Peer senderPeer = busMessage.getSender();
        String senderId = senderPeer != null ? senderPeer.getId() : "";

        boolean ok = FloatingService.onSetDanmakuMaxLines(lines, senderId, "");

        if (busMessage.getUuid() != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", ok);
            if (!ok) {
                builder.setError(-32000);
            }
            sendResult(builder.toJson());
        }
    }
}
