/*
 * Answers whether the sender's user is currently bound, asking BindTempHandler.isBoundUser. The
 * reply is false for a missing sender app key, a missing or blank user id, or an unbound user, and
 * true only for a bound one. Every path sends exactly one "isOnlineResult" reply, provided the
 * message has a uuid.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.utils.Logger;

public class IsOnlineHandler extends BaseMessageHandler {
    protected String uuid;
    /**
     * Only checked for null; it plays no further part in the answer.
     */
    protected String senderAppKey;

    /**
     * Not reset per call: when a message has no sender, the check below sees whatever id an
     * earlier message on this instance left here.
     */
    protected String senderUserId;

    public void sendIsOnlineResult(boolean result) {
        if (uuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(uuid);
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "isOnlineResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage busMessage) {
        Logger.d("MFLink-BindMessageHandler", "handle isonline message");

        uuid = busMessage.getUuid();
        senderAppKey = busMessage.getSenderAppKey();

        if (senderAppKey == null) {
            Logger.w("MFLink-BindMessageHandler", "isonline failed. sender app key is null");
            sendIsOnlineResult(false);
            return;
        }


        Peer senderPeer = busMessage.getSender();
        if (senderPeer != null) {
            senderUserId = senderPeer.getId();
        }

        // The trim rejects whitespace-only ids such as "  " as well as the empty string.
        if (senderUserId == null || senderUserId.trim().isEmpty()) {
            Logger.w("MFLink-BindMessageHandler", "unbind temp failed. sender user id is null");
            sendIsOnlineResult(false);
            return;
        }

        // The reply simply mirrors the bound-user lookup.
        if (BindTempHandler.isBoundUser(senderUserId)) {
            sendIsOnlineResult(true);
        } else {
            sendIsOnlineResult(false);
        }
    }
}
