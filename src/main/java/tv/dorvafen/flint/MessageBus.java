/*
 * Base for a namespace handler: subclasses get senders' messages, may override the join and leave
 * hooks, and reply through the FlintContext that registered them.
 */
package tv.dorvafen.flint;

/**
 * One namespace of a receiver's channel: gets what senders send in it, and sends to a sender, or to
 * all of them with "*:*".
 */
public abstract class MessageBus {
	private final String namespace;
	FlintContext context;

	public MessageBus(String namespace) {
		this.namespace = namespace;
	}

	public abstract void onMessage(String message, String senderId);

	public void onSenderConnected(String senderId) {
	}

	public void onSenderDisconnected(String senderId) {
	}

	public void sendMessage(String message, String senderId) {
		// Until registerMessageBus sets context, sends are silently dropped.
		if (context == null) {
			return;
		}
		context.send(message, senderId);
	}
}
