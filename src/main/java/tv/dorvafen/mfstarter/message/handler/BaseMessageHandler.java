/*
 * Base class for bus message handlers: a subclass implements handle, and the caller fills in the
 * sender fields through the setters so that sendResult can route a reply back. Replies go over the
 * link channel when both a channel id and a sender id are non-blank. They fall back to a private
 * text message through the IM manager when only an IM id is set, and otherwise are only logged.
 * The sender fields are per-instance state, so they must be set before handle runs.
 */
package tv.dorvafen.mfstarter.message.handler;

import io.rong.imlib.model.Conversation;
import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.listener.RongIMManager;

/**
 * 消息处理器
 */

public abstract class BaseMessageHandler {
    /**
     * Together with senderId, chooses the link-channel route in sendResult; appKey and senderName
     * are stored here but never read by sendResult.
     */
    protected String senderChannelId;
    protected String appKey;
    protected String senderImId;
    protected String senderName;
    protected String senderId;

    public abstract void handle(BusMessage message);

    public void setSenderChannelId(String senderChannelId) {
        this.senderChannelId = senderChannelId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setSenderImId(String id) {
        senderImId = id;
    }

    public void setSenderName(String name) {
        senderName = name;
    }

    /**
     * Sends the given reply string by the first usable route, and never more than one; the return
     * value gives no sign of which route was used or whether delivery worked.
     */
    public void sendResult(String result) {
        // Both ids must be non-null and non-blank after trimming; a blank channel id falls through
        // to the IM branch even when senderId is set.
        if (senderChannelId != null && !senderChannelId.trim().isEmpty() && senderId != null && !senderId.trim().isEmpty()) {
            Logger.d("MFLink-MessageHandler", "send result:"+result + " to sender id:"+senderId);
            MFLinkChannelServer.sendToSender(senderChannelId, senderId, result);
        } else if (senderImId != null && !senderImId.trim().isEmpty()) {
            Logger.d("MFLink-MessageHandler", "send result:"+result + " to sender im id:"+senderImId);
            // rc interface
            RongIMManager.getInstance().sendTextMessage(Conversation.ConversationType.PRIVATE, senderImId, "", result, null);
        } else {
            // Neither route is available, so the reply is dropped after this log line.
            Logger.i("MFLink-MessageHandler", "send result to sender failed! no sender channel id nor sender im id");
        }
    }

    public String getSenderChannelId() {
        return senderChannelId;
    }

    public String getSenderImId() {
        return senderImId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
