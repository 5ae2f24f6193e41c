/*
 * Handles each message that RongIMClient delivers once registerListeners has installed this
 * listener. It reads the text and extra out of text messages and drops messages sent before the
 * last successful connect. It offers the extra to MessageBusStation, and when that returns -1 the
 * full message goes to each registered message listener. The method always returns false to
 * RongIMClient.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.message.MessageBusStation;
import tv.dorvafen.mfstarter.utils.Logger;

class MessageReceiveListener implements RongIMClient.OnReceiveMessageListener {
    final RongIMManager manager;

    MessageReceiveListener(RongIMManager parent) {
        this.manager = parent;
    }

    @Override
    public boolean onReceived(Message message, int left) {
        String senderUserId = message.getSenderUserId();
        Conversation.ConversationType conversationType = message.getConversationType();
        String targetId = message.getTargetId();
        long sentTime = message.getSentTime();
        long receivedTime = message.getReceivedTime();
        MessageContent messageContent = message.getContent();
        String extra = "";
        String content = "";
        // For non-text content, both content and extra stay empty strings, so the bus station
        // receives an empty extra for them.
        if (messageContent instanceof TextMessage) {
            content = ((TextMessage) messageContent).getContent();
            extra = ((TextMessage) messageContent).getExtra();
            if (extra == null) {
                extra = "";
            }
        }

        Logger.d("MFLink-RongIMManager", "received msg, senderUserId: " + senderUserId + "\n conversationType:" + conversationType + "\n targetId:" + targetId + "\n sentTime:" + sentTime + "\n receivedTime:" + receivedTime + "\n messageText:" + content + "\n extra:" + extra + "\n userId:" + manager.userId);

        // connectTime is -1 until the first successful connect, so before then no message with a
        // non-negative sent time is dropped. After a connect at 2000, a message sent at 1000 is
        // ignored.
        if (sentTime < manager.connectTime) {
            Logger.i("MFLink-RongIMManager", "msg is outdate, ignore it");
            return false;
        }

        // An extra that is not a JSON object makes this throw. The exception is only printed, and
        // handling continues below.
        try {
            JSONObject extraJson = new JSONObject(extra);
            extraJson.optString("type", "").equalsIgnoreCase("mflinkprotocol");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // messages the bus station does not handle go to the registered listeners
        if (MessageBusStation.onReceive(senderUserId, targetId, extra) == -1 && manager.messageListeners != null) {
            for (int i = 0; i < manager.messageListeners.size(); i++) {
                MessageListener l = manager.messageListeners.get(i);

                l.onMessage(message);
            }
        }

        return false;
    }
}
