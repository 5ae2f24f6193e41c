/*
 * Handles a temporary unbind. It validates the sender app key and a non-blank sender user id in
 * the same way as bind handling, then removes that id from the temporary-binding registry in
 * BindTempHandler. It replies with an "unbindTempResult". Unlike bind handling, it decides and
 * replies at once, with no dialog step.
 */
package tv.dorvafen.mfstarter.message.handler;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.utils.Logger;

public class UnbindTempHandler extends BaseMessageHandler {
    /**
     * Filled from the message during handle; these fields are separate from the same-named fields
     * in the bind handlers, since this class extends only the base handler.
     */
    protected String senderUserId;
    protected String senderUserName;
    protected String senderAppKey;
    protected String requestUuid;

    /**
     * Sends nothing when the request had no uuid, whether the unbind succeeded or failed.
     */
    public void sendUnbindResult(boolean result) {
        if (requestUuid != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(requestUuid);
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "unbindTempResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage message) {
        Logger.d("MFLink-BindMessageHandler", "handle unbind temp message");
        // Stored before validation so that the failure replies below can carry it.
        requestUuid = message.getUuid();
        senderAppKey = message.getSenderAppKey();
        // A missing app key fails the unbind before the sender is examined.
        if (senderAppKey == null) {
            Logger.w("MFLink-BindMessageHandler", "unbind temp failed. sender app key is null");
            sendUnbindResult(false);
            return;
        }
        Peer peer = message.getSender();
        if (peer != null) {
            senderUserId = peer.getId();
            senderUserName = peer.getName();
        }
        // With no peer, the user id keeps whatever value the field already holds, so this check
        // decides the outcome.
        if (senderUserId == null || senderUserId.trim().isEmpty()) {
            Logger.w("MFLink-BindMessageHandler", "unbind temp failed. sender user id is null");
            sendUnbindResult(false);
            return;
        }
        if (senderUserName == null) {
            senderUserName = "";
        }
        // tmp remove bind user id
        BindTempHandler.removeBoundUser(senderUserId);
        // Always reports success once validation passes, even if the user was not in the registry.
        sendUnbindResult(true);
    }
}
