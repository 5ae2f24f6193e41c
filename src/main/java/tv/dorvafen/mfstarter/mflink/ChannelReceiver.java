/*
 * Holds one receiver's WebSocket, the senders attached to it keyed by sender id, and the IM ids
 * that reach it through messaging. The channel server creates it when a receiver connects, adds
 * senders as they open and removes them as they close. Send and close calls do nothing when the
 * socket is null.
 */
package tv.dorvafen.mfstarter.mflink;

import java.util.HashMap;
import java.util.HashSet;

import org.java_websocket.WebSocket;

public class ChannelReceiver {
	private WebSocket socket;
	private String receiverId;
	private HashMap<String, ChannelSender> senders;
	/**
	 * IM ids of senders that reach this receiver through RongIMManager rather than a socket; being
	 * a set, a repeated id is kept once.
	 */
	private HashSet<String> imIds;

	public ChannelReceiver(String receiverId, WebSocket socket) {
		this.receiverId = receiverId;
		this.socket = socket;
		this.senders = new HashMap<String, ChannelSender>();
		this.imIds = new HashSet<String>();
	}

	/**
	 * A sender whose id is already present replaces the old entry.
	 */
	public void addSender(ChannelSender sender) {
		if (this.senders == null) {
			this.senders = new HashMap<String, ChannelSender>();
		}
		this.senders.put(sender.getId(), sender);
	}

	public void addImId(String imId) {
		this.imIds.add(imId);
	}

	public ChannelSender findSender(String senderId) {
		if (this.senders == null) {
			return null;
		}
		return this.senders.get(senderId);
	}

	public void removeSender(String senderId) {
		ChannelSender sender = findSender(senderId);
		if (sender != null) {
			this.senders.remove(senderId);
		}
	}

	public void sendMessage(String message) {
		if (this.socket != null) {
			this.socket.send(message);
		}
	}

	public void closeConnection() {
		if (this.socket != null) {
			this.socket.close();
		}
	}

	public WebSocket getSocket() {
		return this.socket;
	}

	public HashMap<String, ChannelSender> getSenders() {
		return this.senders;
	}

	public HashSet<String> getImIds() {
		return this.imIds;
	}

	/**
	 * Closes each sender's socket but leaves the map intact; the server drops the whole receiver
	 * afterwards.
	 */
	public void closeAllSenders() {
		if (this.senders != null)
			for (ChannelSender sender : this.senders.values())
				sender.closeConnection();
	}

	public String getId() {
		return this.receiverId;
	}
}
