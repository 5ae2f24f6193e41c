/*
 * Keeps one WebSocket to the local channel server for a receiver app and routes its frames to the
 * MessageBus registered for each namespace. open builds and connects the client, whose callbacks
 * run off the main thread, so onMessage posts each frame to the main looper, where deliver parses
 * and dispatches it; every bus callback therefore runs on the main thread. Buses reply through
 * send, which shares the synchronized lock with open and close, so the socket cannot be swapped
 * mid-send.
 */
package tv.dorvafen.flint;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receiver app's end of the channel server (ws://127.0.0.1:9439/channels/<appId>). The server tells
 * it of senders coming and going and hands it their messages ({"type":"senderMessage", "senderId",
 * "namespace", "data"}); each reaches the bus of its namespace on the main looper. A bus answers a
 * sender with {"senderId", "data"}.
 */
public class FlintContext {
	private static final String CHANNEL_SERVER = "ws://127.0.0.1:9439/channels/";
	private final Logger logger = new Logger("FlintContext");
	private final String appId;
	/**
	 * Keyed by namespace; registering a second bus for the same namespace replaces the first, and
	 * being concurrent the map may be filled from any thread, even while deliver walks it.
	 */
	private final ConcurrentHashMap<String, MessageBus> buses = new ConcurrentHashMap<String, MessageBus>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WebSocketClient socket;

	public FlintContext(String appId) {
		this.appId = appId;
	}

	public void registerMessageBus(String namespace, MessageBus bus) {
		// The context is set before the bus is stored, so a bus can reply as soon as a frame
		// reaches it.
		bus.context = this;
		buses.put(namespace, bus);
	}

	public synchronized void open() {
		// A second open while a client exists does nothing; after close has nulled it, a new
		// client is built.
		if (socket != null) {
			return;
		}
		socket = new WebSocketClient(URI.create(CHANNEL_SERVER + appId)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				logger.d("receiver " + appId + " joined the channel server");
			}

			@Override
			public void onMessage(String frame) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						deliver(frame);
					}
				});
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				logger.d("receiver " + appId + " left the channel server: " + reason);
			}

			@Override
			public void onError(Exception ex) {
				logger.e("receiver " + appId + " channel error: " + ex);
			}
		};
		socket.connect();
	}

	public synchronized void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	private void deliver(String frame) {
		try {
			JSONObject json = new JSONObject(frame);
			// optString gives "" for a missing key, so a frame with no type falls through to the
			// last branch and is only logged.
			String type = json.optString("type");
			String senderId = json.optString("senderId");
			if (type.equals("senderMessage")) {
				MessageBus bus = buses.get(json.optString("namespace"));
				if (bus == null) {
					logger.w("no bus for namespace " + json.optString("namespace"));
				} else {
					bus.onMessage(json.optString("data"), senderId);
				}
			} else if (type.equals("senderConnected")) {
				// Join and leave notices go to every bus, whatever its namespace.
				for (MessageBus bus : buses.values()) {
					bus.onSenderConnected(senderId);
				}
			} else if (type.equals("senderDisconnected")) {
				for (MessageBus bus : buses.values()) {
					bus.onSenderDisconnected(senderId);
				}
			} else {
				logger.w("channel server says: " + frame);
			}
		} catch (JSONException e) {
			logger.w("unreadable frame: " + frame);
		}
	}

	synchronized void send(String message, String senderId) {
		// With no open channel the message is dropped, not queued.
		if (socket == null || !socket.isOpen()) {
			logger.w("send to " + senderId + " failed, channel not open");
			return;
		}
		try {
			JSONObject frame = new JSONObject();
			// For example, send("hi", "*:*") writes {"senderId":"*:*","data":"hi"}.
			frame.put("senderId", senderId);
			frame.put("data", message);
			socket.send(frame.toString());
		} catch (JSONException e) {
			logger.e("build frame failed");
		}
	}
}
