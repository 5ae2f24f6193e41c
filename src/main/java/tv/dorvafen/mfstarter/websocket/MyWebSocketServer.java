/*
 * Runs one process-wide WebSocket server that sends every frame to MFLinkCmdHandler and returns
 * each result as JSON on the connection that asked. start is synchronized and builds the server
 * only while the field is null, so later calls leave the running server in place.
 */
package tv.dorvafen.mfstarter.websocket;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.service.MFLinkCmdHandler;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * The command socket of restricted devices: each text frame is a command for MFLinkCmdHandler
 * ({"cmd", "id", "data"}), answered on the same connection with {"cmd", "success", "result"}.
 */
public class MyWebSocketServer {
	public static final int PORT = 9438;
	private static CommandServer server = null;

	public static synchronized void start() {
		if (server == null) {
			server = new CommandServer(new InetSocketAddress(PORT));
			// Address reuse lets the port be bound again while an earlier socket on it is still in
			// TIME_WAIT.
			server.setReuseAddr(true);
			// WebSocketServer.start runs the server on its own thread and returns at once; onStart
			// logs when it begins listening.
			server.start();
		}
	}

	private static class CommandServer extends org.java_websocket.server.WebSocketServer {
		CommandServer(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			Logger.d("MFLink-MyWebSocketServer", "command socket opened by " + conn.getRemoteSocketAddress());
		}

		@Override
		public void onMessage(final WebSocket conn, String message) {
			// conn is captured by the callback, so each reply reaches the connection that sent the
			// command even when several are open.
			MFLinkCmdHandler.getInstance().handleCommand(message, false, new MFLinkCmdHandler.ResultCallback() {
				@Override
				public void onResult(boolean success, String cmd, String params, JSONObject cmdResult) {
					try {
						JSONObject reply = new JSONObject();
						reply.put("cmd", cmd);
						reply.put("success", success);
						// org.json's put with a null cmdResult removes the key, so such a reply
						// carries only cmd and success.
						reply.put("result", cmdResult);
						conn.send(reply.toString());
					} catch (JSONException e) {
						Logger.i("MFLink-MyWebSocketServer", "build reply failed");
					}
				}
			});
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			Logger.d("MFLink-MyWebSocketServer", "command socket closed: " + reason);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			Logger.i("MFLink-MyWebSocketServer", "command socket error: " + ex);
		}

		@Override
		public void onStart() {
			Logger.d("MFLink-MyWebSocketServer", "command socket listening on " + getPort());
		}
	}
}
