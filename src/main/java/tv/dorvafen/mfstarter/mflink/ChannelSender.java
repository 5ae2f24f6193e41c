/*
 * Pairs a sender id with its WebSocket. Messages and close requests go to that socket and are
 * skipped without notice when it is null.
 */
package tv.dorvafen.mfstarter.mflink;

import org.java_websocket.WebSocket;

public class ChannelSender {
	private WebSocket socket;
	private String senderId;

	public ChannelSender(String senderId, WebSocket socket) {
		this.senderId = senderId;
		this.socket = socket;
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

	public String getId() {
		return this.senderId;
	}
}
