/*
 * Single-method callback for IM messages, taking the IM library's Message as received.
 */
package tv.dorvafen.mfstarter.listener;

import io.rong.imlib.model.Message;

/**
 * Gets each received IM message that MessageBusStation does not take, in registration order.
 */
public interface MessageListener {
    void onMessage(Message message);
}
