/*
 * Shows magic effects by setting FloatingService's user flag first and returning early when there
 * is no uuid. Otherwise the reply is sent with result true, since the setter reports no failure.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class EnableMagicHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        FloatingService.setMagicVisibleByUser(true);
        if (message.getUuid() == null) {
            return;
        }

        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", true);
        sendResult(builder.toJson());
    }
}
