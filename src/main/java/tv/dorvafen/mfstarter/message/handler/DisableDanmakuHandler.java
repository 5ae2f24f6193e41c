/*
 * Turns danmaku display off through FloatingService's user flag. The flag changes even without a
 * uuid; only a request with a uuid gets a reply, and that reply always says result true.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class DisableDanmakuHandler extends BaseMessageHandler {

    @Override
    public void handle(BusMessage busMessage) {
        FloatingService.setDanmakuVisibleByUser(false);

        if (busMessage.getUuid() != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", true);
            sendResult(builder.toJson());
        }
    }
}
