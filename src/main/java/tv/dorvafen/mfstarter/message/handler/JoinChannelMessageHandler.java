/*
 * Serialises join-chat-room requests across all instances through static state: at most one join
 * in progress (pendingJoinMessage with joinHandler) and at most one waiting (queuedJoinMessage
 * with queuedHandler). handle starts a join by calling MFStarterService.onChangeChatRoom. The
 * static sendJoinChannelResult must be called when that join finishes; it answers the pending
 * request, clears it and replays the waiting one. A newer request that arrives while another is
 * waiting replaces it, and the displaced request is answered false.
 */
package tv.dorvafen.mfstarter.message.handler;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;
import tv.dorvafen.mfstarter.message.messagebuilder.ErrorMessageBuilder;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;

public class JoinChannelMessageHandler extends BaseMessageHandler {
    /**
     * Non-null exactly while a join awaits sendJoinChannelResult; handle uses it to decide whether
     * to queue.
     */
    private static BusMessage pendingJoinMessage;
    private static BusMessage queuedJoinMessage;
    /**
     * The instance that received the pending message, so the reply goes back through that same
     * handler.
     */
    private static JoinChannelMessageHandler joinHandler;
    private static JoinChannelMessageHandler queuedHandler;

    /**
     * Example: A is pending and B is queued; a call with true answers A true, clears the pending
     * state, then runs handle on B, which becomes the new pending join. With nothing pending, no
     * reply is sent but any queued message is still replayed.
     */
    public static void sendJoinChannelResult(boolean result) {
        Logger.d("MFLink-JoinChannelMessageHandler", "sendJoinChannelResult:" + result);
        if (joinHandler != null) {
            joinHandler.sendJoinResult(result, pendingJoinMessage);
        }

        // Cleared before the replay; otherwise handle would see a pending join and queue the
        // message again.
        pendingJoinMessage = null;
        joinHandler = null;

        if (queuedJoinMessage != null) {
            JoinChannelMessageHandler handler = queuedHandler;
            BusMessage busMessage = queuedJoinMessage;
            // Emptied before handle so the message is replayed only once. queuedHandler is left
            // set but is only read while queuedJoinMessage is non-null.
            queuedJoinMessage = null;
            handler.handle(busMessage);
        }
    }

    private void sendJoinResult(boolean result, BusMessage busMessage) {
        // A message without a uuid gets no reply.
        if (busMessage.getUuid() != null) {
            ErrorMessageBuilder builder = new ErrorMessageBuilder();
            builder.setUuid(busMessage.getUuid());
            builder.putExtra("result", result);
            if (!result) {
                builder.setError(-32000);
            }
            builder.putExtra("type", "joinChannelResult");
            sendResult(builder.toJson());
        }
    }

    @Override
    public void handle(BusMessage busMessage) {
        if (pendingJoinMessage != null) {
            Logger.d("MFLink-JoinChannelMessageHandler", "is handling join channel message, update next message");
            // There is only one waiting slot, so the older waiting request is answered false and
            // dropped in favour of the newest.
            if (queuedJoinMessage != null) {
                queuedHandler.sendJoinResult(false, queuedJoinMessage);
            }

            queuedJoinMessage = busMessage;
            queuedHandler = this;
            return;
        }

        Peer sender = busMessage.getSender();
        if (sender == null) {
            Logger.w("MFLink-JoinChannelMessageHandler", "join channel failed. sender is null");
            sendJoinResult(false, busMessage);
            return;
        }
        // These fields are static, so writing them through this sets the shared state for every
        // instance.
        this.pendingJoinMessage = busMessage;
        this.joinHandler = this;

        String userId = sender.getId();
        HashMap<String, Object> extras = busMessage.getExtras();
        // A missing "chatRoomId" yields null, which is passed on unchecked.
        String channelId = (String) extras.get("chatRoomId");
        MFStarterService.onChangeChatRoom(null, channelId, userId);
    }
}
