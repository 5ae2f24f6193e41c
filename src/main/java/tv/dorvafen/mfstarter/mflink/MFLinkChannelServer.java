/*
 * Routes text between receivers and senders over WebSocket according to the request path.
 * '/channels/<receiverId>' registers a receiver, '/channels/<receiverId>/senders/<senderId>'
 * attaches a sender to an already connected receiver, and '/channels/getdevice' answers with the
 * device description. Receiver messages carry JSON senderId and data and are forwarded to one
 * sender or to all of them, while sender messages carry namespace and payload and go to
 * MessageBusStation.dispatch. IM senders are queued as pending until their receiver connects and
 * are then recorded as IM ids on it. Static helpers reach the single instance and return quietly
 * while none exists.
 */
package tv.dorvafen.mfstarter.mflink;

import io.rong.imlib.model.Conversation;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.message.MessageBusStation;
import tv.dorvafen.mfstarter.message.handler.ConnectMessageHandler;
import tv.dorvafen.mfstarter.service.MFStarterService;
import tv.dorvafen.mfstarter.utils.Logger;

public class MFLinkChannelServer extends org.java_websocket.server.WebSocketServer {
	/**
	 * Connected receivers keyed by receiver id; the map is created lazily and stays null until the
	 * first receiver registers.
	 */
	private HashMap<String, ChannelReceiver> receivers;
	// senders that asked for a receiver which has not connected yet
	private HashMap<String, HashSet<ConnectMessageHandler>> pendingSenders;

	public MFLinkChannelServer(InetSocketAddress address) {
		super(address);
		Logger.d("MFLink-MFLinkChannelServer", "init MFLinkChannelServer");
	}

	/**
	 * The single server, created by ChannelServerRunner; the static helpers do nothing while it is
	 * null.
	 */
	static MFLinkChannelServer instance = null;
	/**
	 * Set by ChannelServerRunner before run() so that the server is started only once.
	 */
	boolean running = false;

	/**
	 * A receiver that reconnects with the same id replaces the earlier entry, and the old entry's
	 * senders are not carried over.
	 */
	private void registerReceiver(String receiverId, WebSocket conn) {
		if (this.receivers == null) {
			this.receivers = new HashMap<String, ChannelReceiver>();
		}
		ChannelReceiver receiver = new ChannelReceiver(receiverId, conn);
		this.receivers.put(receiver.getId(), receiver);

		if (this.pendingSenders != null) {

			HashSet<ConnectMessageHandler> senders = this.pendingSenders.get(receiverId);

			// The pending entry is set to null before notifying, so each queued sender is
			// acknowledged once; addPendingSender treats a null entry as empty.
			this.pendingSenders.put(receiverId, null);
			if (senders != null) {

				Iterator<ConnectMessageHandler> ite = senders.iterator();
				while (ite.hasNext()) {
					ConnectMessageHandler cmd = ite.next();
					// Each waiting sender's IM id is recorded on the new receiver, and the sender
					// is told the connection succeeded.
					receiver.addImId(cmd.getSenderImId());
					cmd.sendConnectResult(true);
				}
			}
		}
	}

	/**
	 * Adds an IM sender for a receiver: it is recorded at once if the receiver is connected,
	 * otherwise it is queued until registerReceiver runs for that id.
	 */
	private void addPendingSender(String receiverId, ConnectMessageHandler cmd) {
		if (hasReceiver(receiverId)) {
			Logger.d("MFLink-MFLinkChannelServer", "receiver is already launched, add sender im id");
			ChannelReceiver receiver = findReceiver(receiverId);
			receiver.addImId(cmd.getSenderImId());
		} else {
			if (this.pendingSenders == null) {
				this.pendingSenders = new HashMap<String, HashSet<ConnectMessageHandler>>();
			}
			HashSet<ConnectMessageHandler> senders = null;
			if (this.pendingSenders.containsKey(receiverId)) {
				senders = this.pendingSenders.get(receiverId);
			}
			if (senders == null) {
				senders = new HashSet<ConnectMessageHandler>();
			}
			// A HashSet, so adding the same handler object twice keeps one entry.
			senders.add(cmd);
			this.pendingSenders.put(receiverId, senders);
		}
	}

	private ChannelReceiver findReceiver(String receiverId) {
		if (this.receivers == null) {
			return null;
		}
		return this.receivers.get(receiverId);
	}

	private boolean hasReceiver(String receiverId) {
		ChannelReceiver r = findReceiver(receiverId);
		return r != null;
	}

	/**
	 * Returns false both when the server has not been created and when no receiver with this id is
	 * connected.
	 */
	public static boolean isReceiverConnected(String receiverId) {
		if (instance == null) {
			return false;
		}
		return instance.hasReceiver(receiverId);
	}

	/**
	 * Drops the sender without notice when the server has not been created.
	 */
	public static void registerPendingSender(String receiverId, ConnectMessageHandler cmd) {
		if (instance != null) {
			instance.addPendingSender(receiverId, cmd);
		}
	}

	/**
	 * Parses a sender's JSON message and passes namespace and payload, each an empty string when
	 * missing, to MessageBusStation.dispatch together with both ids. A return of -1 is logged;
	 * malformed JSON is printed and dropped.
	 */
	private void handleSenderMessage(String receiverId, String senderId, String message) {
		if (message == null) {
			Logger.i("MFLink-MFLinkChannelServer", "handle message with null");
			return;
		}
		try {
			JSONObject obj = new JSONObject(message);
			String payload = obj.optString("payload", "");
			String namespace = obj.optString("namespace", "");
			int ret = MessageBusStation.dispatch(receiverId, senderId, namespace, payload);
			if (ret == -1)
				Logger.i("MFLink-MFLinkChannelServer", "handle message failed!");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delivers only when the receiver is registered and holds the sender with a socket; otherwise
	 * the message is dropped without a log.
	 */
	public static void sendToSender(String receiverId, String senderId, String message) {
		if (instance == null) {
			return;
		}
		ChannelReceiver receiver = instance.findReceiver(receiverId);
		if (receiver != null) {

			ChannelSender sender = receiver.findSender(senderId);
			if ((sender != null) && (sender.getSocket() != null)) {
				sender.sendMessage(message);
			}
		}
	}

	/**
	 * Sends through RongIMManager instead of a WebSocket, as a private text message to senderId,
	 * or to every IM id on the receiver when senderId is '*:*'. senderId must not be null. Nothing
	 * is sent when the receiver is not connected.
	 */
	public static void sendImMessage(String receiverId, String senderId, String message) {
		Logger.d("MFLink-MFLinkChannelServer", "send messge (" + message + ") to sender: " + senderId);
		if (instance == null) {
			Logger.i("MFLink-MFLinkChannelServer", "send message to sender im failed. mflinkchannelserver is null");
			return;
		}
		ChannelReceiver receiver = instance.findReceiver(receiverId);
		if (receiver != null) {
			// "*:*" addresses every IM sender connected to this receiver
			if (senderId.equals("*:*")) {
				HashSet<String> senderIms = receiver.getImIds();
				if (senderIms == null) {
					Logger.d("MFLink-MFLinkChannelServer", "no connected im sender");
					return;
				}
				Iterator<String> ite = senderIms.iterator();
				while (ite.hasNext()) {
					String imId = ite.next();
					RongIMManager.getInstance().sendTextMessage(Conversation.ConversationType.PRIVATE, imId, "",
							message, null);
				}
			} else {
				RongIMManager.getInstance().sendTextMessage(Conversation.ConversationType.PRIVATE, senderId, "", message,
						null);
			}
		}
	}

	/**
	 * Closes every sender socket of the receiver, closes the receiver's own socket only when
	 * notifySenders is true, then removes the receiver from the map. An unknown id is only logged.
	 */
	private void closeReceiver(String receiverId, boolean notifySenders) {
		Logger.d("MFLink-MFLinkChannelServer", "close receiver: " + receiverId);
		ChannelReceiver receiver = findReceiver(receiverId);
		if (receiver == null) {
			Logger.i("MFLink-MFLinkChannelServer", "no receiver with id: " + receiverId);
		} else {
			receiver.closeAllSenders();

			if (notifySenders) {
				receiver.closeConnection();
			}

			this.receivers.remove(receiverId);
		}
	}

	/**
	 * Returns at once; ChannelServerRunner creates and runs the server on the new thread.
	 */
	public static void startServer() {
		Logger.d("MFLink-MFLinkChannelServer", "start MFLinkChannelServer");
		new Thread(new ChannelServerRunner()).start();
	}

	/**
	 * Receiver messages must be JSON with string fields senderId and data, and only data is
	 * forwarded, either to the named sender or, for '*:*', to every sender on this receiver.
	 * Messages from unregistered receivers, for unknown senders or with bad JSON are dropped.
	 */
	private void handleReceiverMessage(String receiverId, String message) {
		if (message == null) {
			Logger.i("MFLink-MFLinkChannelServer", "handle message with null");
			return;
		}
		ChannelReceiver receiver = findReceiver(receiverId);
		if (receiver == null) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(message);
			String senderId = obj.getString("senderId");
			String data = obj.getString("data");
			if (senderId.equals("*:*")) {
				if (receiver.getSenders() != null) {
					for (ChannelSender sender : receiver.getSenders().values()) {
						sender.sendMessage(data);
					}
				}
			} else {
				ChannelSender sender = receiver.findSender(senderId);
				if (sender != null) {
					sender.sendMessage(data);
				}
			}
		} catch (JSONException e) {
			Logger.w("MFLink-MFLinkChannelServer", "Parse received message failed.");
			e.printStackTrace();
		}
	}

	/**
	 * Drops the message when the server or the receiver is missing or the receiver has no socket.
	 */
	public static void sendToReceiver(String receiverId, String message) {
		if (instance == null) {
			return;
		}
		ChannelReceiver receiver = instance.findReceiver(receiverId);
		if ((receiver != null) && (receiver.getSocket() != null)) {
			receiver.sendMessage(message);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		if (conn == null) {
			Logger.i("MFLink-MFLinkChannelServer", "MFLinkChannelServer onMessage, but conn is null?");
			return;
		}
		Logger.d("MFLink-MFLinkChannelServer", "MFLinkChannelServer received message from " + conn.getRemoteSocketAddress() + " : "
				+ message);
		// Without a request path the role cannot be told, so the message is ignored.
		if (conn.getResourceDescriptor() == null) {
			return;
		}
		String resourceDescriptor = conn.getResourceDescriptor();

		// Paths must match in full. Ids may start with '~' and otherwise hold only letters,
		// digits, '_' and '-', so '/channels/abc/senders/s1' is sender 's1' of receiver 'abc' and
		// '/channels/abc' is receiver 'abc'. Any other path is ignored here.
		Pattern p_sender = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+)/senders/([a-zA-Z_0-9-]+$)");
		Pattern p_receiver = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+$)");

		Matcher m_sender = p_sender.matcher(resourceDescriptor);
		Matcher m_receiver = p_receiver.matcher(resourceDescriptor);
		if (m_sender.matches()) {
			String receiverId = m_sender.group(1);
			String senderId = m_sender.group(2);
			Logger.d("MFLink-MFLinkChannelServer",
					"message from sender, receiver id: " + receiverId + ", sender id: " + senderId);
			handleSenderMessage(receiverId, senderId, message);
		} else if (m_receiver.matches()) {
			String receiverId = m_receiver.group(1);
			Logger.d("MFLink-MFLinkChannelServer", "message from receiver, receiver id: " + receiverId);
			handleReceiverMessage(receiverId, message);
		}
	}

	@Override
	public void onOpen(WebSocket conn, org.java_websocket.handshake.ClientHandshake handshake) {
		if (conn == null) {
			Logger.i("MFLink-MFLinkChannelServer", "MFLinkChannelServer onOpen, but conn is null?");
			return;
		}
		Logger.d("MFLink-MFLinkChannelServer", "MFLinkChannelServer onOpen, remote: " + conn.getRemoteSocketAddress());
		if (conn.getResourceDescriptor() == null) {
			return;
		}
		String resourceDescriptor = conn.getResourceDescriptor();

		Pattern p_getdevice = Pattern.compile("/channels/getdevice");
		Pattern p_sender = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+)/senders/([a-zA-Z_0-9-]+$)");
		Pattern p_receiver = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+$)");

		Matcher m_getdevice = p_getdevice.matcher(resourceDescriptor);
		Matcher m_sender = p_sender.matcher(resourceDescriptor);
		Matcher m_receiver = p_receiver.matcher(resourceDescriptor);
		// getdevice must be tested before the receiver pattern, which would also match
		// '/channels/getdevice' and register a receiver named 'getdevice'. The connection is left
		// open after the description is sent.
		if (m_getdevice.matches()) {
			Logger.d("MFLink-MFLinkChannelServer", "connect from get device, uri:" + resourceDescriptor);
			String deviceDescription = MFStarterService.getDeviceDescription();
			Logger.d("MFLink-MFLinkChannelServer", "deviceDescription:" + deviceDescription);
			if (deviceDescription != null) {
				conn.send(deviceDescription);
			}
		} else if (m_sender.matches()) {
			String receiverId = m_sender.group(1);
			String senderId = m_sender.group(2);
			Logger.d("MFLink-MFLinkChannelServer",
					"connect from sender, receiver id: " + receiverId + ", sender id: " + senderId);

			ChannelReceiver receiver = findReceiver(receiverId);
			// A sender may only join a receiver that is already connected with a socket; otherwise
			// it gets a JSON error and its connection is closed.
			if ((receiver == null) || (receiver.getSocket() == null)) {
				String errmsg = "{\"type\":\"error\", \"message\":\"Specified channel does not exists\"}";
				conn.send(errmsg);
				Logger.i("MFLink-MFLinkChannelServer", "can't find receiver: " + receiverId + ", close this connection");
				conn.close();
			} else {
				ChannelSender sender = new ChannelSender(senderId, conn);
				receiver.addSender(sender);
				// The pattern limits senderId to letters, digits, '_' and '-', so inserting it
				// unescaped still yields valid JSON.
				String msg = String.format("{\"type\":\"senderConnected\", \"senderId\":\"%s\"}", senderId);
				receiver.sendMessage(msg);
			}
		} else if (m_receiver.matches()) {
			String receiverId = m_receiver.group(1);
			Logger.d("MFLink-MFLinkChannelServer", "connect from receiver, receiver id: " + receiverId);
			// Registering also acknowledges any IM senders queued under this id.
			registerReceiver(receiverId, conn);
		} else {
			// Any other path gets an 'Invalid url' error and its connection is closed.
			Logger.i("MFLink-MFLinkChannelServer", "connect with invalid url: " + resourceDescriptor);
			conn.send("{\"type\":\"error\", \"message\":\"Invalid url\"}");
			conn.close();
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			Logger.i("MFLink-MFLinkChannelServer", "MFLinkChannelServer onError, but conn is null?");
			return;
		}
		Logger.d("MFLink-MFLinkChannelServer",
				"MFLinkChannelServer onError, remote: " + conn.getRemoteSocketAddress() + " exception:" + ex);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		if (conn == null) {
			Logger.i("MFLink-MFLinkChannelServer", "MFLinkChannelServer onClose, but conn is null?");
			return;
		}
		Logger.d("MFLink-MFLinkChannelServer", "MFLinkChannelServer onClose, remote:" + conn.getRemoteSocketAddress() + " code:" + code
				+ " reason:" + reason);
		if (conn.getResourceDescriptor() == null) {
			return;
		}
		String resourceDescriptor = conn.getResourceDescriptor();

		Pattern p_sender = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+)/senders/([a-zA-Z_0-9-]+$)");
		Pattern p_receiver = Pattern.compile("/channels/(~?[a-zA-Z_0-9-]+$)");

		Matcher m_sender = p_sender.matcher(resourceDescriptor);
		Matcher m_receiver = p_receiver.matcher(resourceDescriptor);
		if (m_sender.matches()) {
			String receiverId = m_sender.group(1);
			String senderId = m_sender.group(2);
			Logger.d("MFLink-MFLinkChannelServer",
					"close from sender, receiver id: " + receiverId + ", sender id: " + senderId);

			// The receiver is told of the departure before the sender is removed. If the receiver
			// is gone or has no socket, nothing is removed.
			ChannelReceiver receiver = findReceiver(receiverId);
			if ((receiver != null) && (receiver.getSocket() != null)) {
				String msg = String.format("{\"type\":\"senderDisconnected\", \"senderId\":\"%s\"}", senderId);
				receiver.sendMessage(msg);
				receiver.removeSender(senderId);
			}

		} else if (m_receiver.matches()) {
			String receiverId = m_receiver.group(1);
			Logger.d("MFLink-MFLinkChannelServer", "close from receiver, receiver id: " + receiverId);
			// The receiver's own connection is already closing, so only its senders are closed and
			// its entry removed; false skips closing its socket again.
			closeReceiver(receiverId, false);
		}
	}

	@Override
	public void onStart() {
		Logger.d("MFLink-MFLinkChannelServer", "MFLinkChannelServer listening on " + getPort());
	}
}
