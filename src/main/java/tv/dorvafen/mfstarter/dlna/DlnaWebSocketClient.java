/*
 * WebSocket client whose callbacks only log under one tag: the open with the server URI, incoming
 * text, the close reason, and errors at info level. Incoming messages are never acted on, so the
 * socket only carries what is sent through it.
 */
package tv.dorvafen.mfstarter.dlna;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * The player's report socket to a DLNA controller: PlayerActivity's reporter sends its play state
 * through it while it is open.
 */
public class DlnaWebSocketClient extends WebSocketClient {

	public DlnaWebSocketClient(URI serverUri) {
		super(serverUri);
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		Logger.d("MFLink-DlnaWebSocketClient", "opened " + getURI());
	}

	@Override
	public void onMessage(String message) {
		Logger.d("MFLink-DlnaWebSocketClient", "received " + message);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		Logger.d("MFLink-DlnaWebSocketClient", "closed: " + reason);
	}

	@Override
	public void onError(Exception ex) {
		Logger.i("MFLink-DlnaWebSocketClient", "error: " + ex);
	}
}
