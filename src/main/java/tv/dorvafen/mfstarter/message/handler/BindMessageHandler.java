/*
 * Handles a bind request. It checks that the message carries a sender app key and a non-blank
 * sender user id, then hands itself to the service's bind dialog. Once the outcome is known,
 * sendBindResult sends a reply tagged "bindResult". Any validation failure replies at once with a
 * false result.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;

public class BindMessageHandler extends BaseMessageHandler {
    /**
     * Filled from the message during handle and read back through the getters by whatever handles
     * the bind dialog.
     */
    protected String senderUserId;
    protected String senderUserName;
    protected String senderAppKey;
    protected String requestUuid;

    /**
     * A reply is only possible when the request carried a uuid; without one, this call sends
     * nothing.
     */
    public void sendBindResult(boolean result) {
        if (requestUuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(requestUuid);
            builder.putExtra("result", result);
            // A failed bind adds error code -32000 on top of result false, while a successful one
            // carries no error field.
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "bindResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage message) {
        Logger.d("MFLink-BindMessageHandler", "handle bind message");
        // Stored first so that the early validation failures below can still address their reply.
        requestUuid = message.getUuid();
        senderAppKey = message.getSenderAppKey();
        if (senderAppKey == null) {
            Logger.w("MFLink-BindMessageHandler", "bind failed. sender app key is null");
            sendBindResult(false);
            return;
        }
        // Without a sender peer, the user id and name fields are left as they are, so the blank
        // check decides the outcome.
        Peer peer = message.getSender();
        if (peer != null) {
            senderUserId = peer.getId();
            senderUserName = peer.getName();
        }
        if (senderUserId == null || senderUserId.trim().isEmpty()) {
            Logger.w("MFLink-BindMessageHandler", "bind failed. sender user id is null");
            sendBindResult(false);
            return;
        }
        // Normalised so that readers of getSenderUserName never get null.
        if (senderUserName == null) {
            senderUserName = "";
        }
        // This method sends no reply on the success path; the reply is left to a later
        // sendBindResult call.
        MFStarterService.showBindDialog(this);
    }

    public String getSenderAppKey() {
        return senderAppKey;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getSenderUserName() {
        return senderUserName;
    }
}
