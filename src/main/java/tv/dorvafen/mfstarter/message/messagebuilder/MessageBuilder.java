/*
 * Base for the message builders. Callers set the type, uuid and extras through setters; toJson
 * then assembles a BusMessage with a fixed version code, sender and receiver peers and the
 * subclass payload, and serialises it with Gson. Each subclass sets its type in its constructor
 * and supplies buildPayload.
 */
package tv.dorvafen.mfstarter.message.messagebuilder;

import com.google.gson.Gson;

import java.util.HashMap;

import tv.dorvafen.mfstarter.message.BusMessage;
import tv.dorvafen.mfstarter.message.Peer;

public abstract class MessageBuilder {
	private String mType;
	private String uuid;
	protected HashMap<String, Object> extras;
	private Peer sender;
	private Peer receiver;

	/**
	 * Hook for subclasses; by default a new Peer is made, and only when no sender is set yet.
	 */
	protected Peer createSender() {
		return new Peer();
	}

	protected Peer createReceiver() {
		return new Peer();
	}

	protected abstract HashMap<String, Object> buildPayload();

	protected BusMessage buildMessage() {
		BusMessage message = new BusMessage();
		message.setVersionCode(40);
		message.setType(mType);
		message.setUuid(uuid);

		// The created peer is cached, so repeated toJson calls on one builder reuse the same
		// sender and receiver.
		if (sender == null) {
			sender = createSender();
		}
		message.setSender(sender);

		if (receiver == null) {
			receiver = createReceiver();
		}
		message.setReceiver(receiver);

		// buildPayload runs on every call, so extras added between two toJson calls appear in the
		// second result.
		message.setExtras(buildPayload());
		return message;
	}

	public String toJson() {
		BusMessage message = buildMessage();
		Gson gson = new Gson();
		return gson.toJson(message);
	}
	
	/**
	 * The map is created on first use, so extras stays null until the first putExtra, which is why
	 * subclasses test it for null. A repeated key replaces the earlier value.
	 */
	public void putExtra(String key,Object value){
		if(extras==null)
			extras = new HashMap<String, Object>();
		extras.put(key,value);
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
