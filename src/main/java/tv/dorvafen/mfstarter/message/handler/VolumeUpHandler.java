/*
 * Raises the volume through MfLinkUtils even when no reply is wanted. With a uuid, result is true
 * for 0 or more; a negative value adds error -32000 and reports false.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class VolumeUpHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        int result = MfLinkUtils.volumeUp();
        if (message.getUuid() == null) {
            return;
        }

        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", result >= 0);
        if (result < 0) {
            builder.setError(-32000);
        }
        sendResult(builder.toJson());
    }
}
