/*
 * Leaves the chat room through the floating service and replies with a "leaveChannelResult"
 * carrying the boolean outcome.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.FloatingService;

public class LeaveChannelHandler extends BaseMessageHandler {
    @Override
    public void handle(BusMessage message) {
        // Runs before the uuid check, so a message without a uuid still leaves the room but gets
        // no reply.
        boolean result = FloatingService.exitChatRoom();
        if (message.getUuid() == null) {
            return;
        }

        ErrorMessageBuilder builder = new ErrorMessageBuilder();
        builder.setUuid(message.getUuid());
        builder.putExtra("result", result);
        if (!result) {
            builder.setError(-32000);
        }
        builder.putExtra("type", "leaveChannelResult");
        sendResult(builder.toJson());
    }
}
