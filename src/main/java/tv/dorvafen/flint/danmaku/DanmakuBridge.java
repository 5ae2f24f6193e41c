/*
 * Connects a message bus channel to a DanmakuController. The constructor creates a
 * DanmakuBusListener bound to this bridge and registers it with the context under the same URN.
 * After that, incoming commands reach the controller through the pass-through methods here. The
 * send* methods handle the other direction: each wraps a status JSON in a {"messageType", "data"}
 * envelope and posts it back over the same bus to one sender. The listener reads the logger field
 * directly, so both classes log under one tag.
 */
package tv.dorvafen.flint.danmaku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.Logger;
import tv.dorvafen.flint.MessageBus;
import tv.dorvafen.mfstarter.service.FloatingService;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;

public class DanmakuBridge {
	/**
	 * Package-private so that DanmakuBusListener can log through bridge.logger instead of owning a
	 * logger of its own.
	 */
	Logger logger = new Logger("FlintDanmakuDisplayer");
	private FlintContext router;
	/**
	 * Holds the listener built in the constructor. It both receives commands and carries every
	 * reply from the send* methods, so those methods rely on the constructor having run to the
	 * end.
	 */
	private MessageBus bus;
	private DanmakuController controller;

	public DanmakuBridge(FlintContext router, DanmakuController controller) {
		this.router = router;
		this.controller = controller;
		// The same URN literal is given to the listener and used as the registration key on the
		// next line, so the two have to be changed together.
		bus = new DanmakuBusListener(this, "urn:flint:tv.dorvafen.mflink.danmaku");
		this.router.registerMessageBus("urn:flint:tv.dorvafen.mflink.danmaku", bus);

		init();
	}

	private void init() {
	}

	/**
	 * Runs first for every incoming message. As written it only logs and returns false, so the
	 * listener always goes on to parse the "cmd" field. Returning true would make the listener
	 * drop the message after a warning.
	 */
	public boolean handleMediaMessages(String jsonValue) {
		logger.e("onMediaMessages:" + jsonValue);
		return false;
	}

	/**
	 * Replies to the bus sender that issued getReceiverSystemInfo, in the form
	 * {"messageType":"receiverSystemInfo","data":{...}}. With org.json, a null info leaves the
	 * "data" key absent rather than sending null. If put throws, the stack trace is printed and
	 * whatever was built so far is still sent.
	 */
	public void sendSystemInfo(String senderId) {
		JSONObject info = MfLinkUtils.buildDeviceInfoJson();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("messageType", "receiverSystemInfo");
			jsonObj.put("data", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String message = jsonObj.toString();
		this.bus.sendMessage(message, senderId);
	}

	/**
	 * Answers getReceiverDanmakuInfo with the floating service's status under messageType
	 * "receiverDanmakuInfo", sent only to the given senderId.
	 */
	public void sendDanmakuInfo(String senderId) {
		JSONObject info = FloatingService.getStatusJson();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("messageType", "receiverDanmakuInfo");
			jsonObj.put("data", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String message = jsonObj.toString();
		this.bus.sendMessage(message, senderId);
	}

	/**
	 * Sends the same status payload to the same recipient as sendDanmakuInfo. Only the messageType
	 * value, "sendReceiverDanmakuInfo", differs, so receivers tell the two apart by that field
	 * alone.
	 */
	public void sendReceiverDanmakuInfo(String senderId) {
		JSONObject info = FloatingService.getStatusJson();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("messageType", "sendReceiverDanmakuInfo");
			jsonObj.put("data", info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String message = jsonObj.toString();
		this.bus.sendMessage(message, senderId);
	}

	/**
	 * This and the following methods forward their arguments unchanged to the controller. The
	 * sender ids are whatever the listener extracted, which is the empty string when the payload
	 * omits them.
	 */
	public void setTransparency(float transparency, String senderUserId, String senderMobileId) {
		controller.setTransparency(transparency, senderUserId, senderMobileId);
	}

	public void setMaxLines(int lines, String senderUserId, String senderMobileId) {
		controller.setMaxLines(lines, senderUserId, senderMobileId);
	}

	public void hideDanmaku(String senderUserId, String senderMobileId, int priority) {
		controller.hideDanmaku(senderUserId, senderMobileId, priority);
	}

	public void changeChatRoom(String chatRoomId, String senderUserId, String senderMobileId) {
		controller.changeChatRoom(chatRoomId, senderUserId, senderMobileId);
	}
	
	public void changeUser(String token, String userId, String mobileDeviceId, String senderUserId, String senderMobileId) {
		controller.changeUser(token, userId, mobileDeviceId, senderUserId, senderMobileId);
	}

	public void blockUsers(JSONArray userIds, String senderUserId, String senderMobileId) {
		controller.blockUsers(userIds, senderUserId, senderMobileId);
	}

	public void setInteractState(JSONObject interactMsg, String senderUserId, String senderMobileId) {
		controller.setInteractState(interactMsg, senderUserId, senderMobileId);
	}

	public void setMute(boolean muted, String senderUserId, String senderMobileId) {
		controller.setMute(muted, senderUserId, senderMobileId);
	}

	public void setTextSizeScale(float scale, String senderUserId, String senderMobileId) {
		controller.setTextSizeScale(scale, senderUserId, senderMobileId);
	}

	public void setDisplayType(int type, String senderUserId, String senderMobileId) {
		controller.setDisplayType(type, senderUserId, senderMobileId);
	}

	public void unblockUsers(JSONArray userIds, String senderUserId, String senderMobileId) {
		controller.unblockUsers(userIds, senderUserId, senderMobileId);
	}

	public void showMagicEmoji(boolean show, String senderUserId, String senderMobileId) {
		controller.showMagicEmoji(show, senderUserId, senderMobileId);
	}

	public void updateBlockedUsers(JSONArray userIds, String senderUserId, String senderMobileId) {
		controller.updateBlockedUsers(userIds, senderUserId, senderMobileId);
	}

	public void startDanmaku(JSONObject data) {
		controller.startDanmaku(data);
	}

	public void addOrderEvents(JSONArray events, String senderUserId, String senderMobileId) {
		controller.addOrderEvents(events, senderUserId, senderMobileId);
	}

	public void sendDanmaku(JSONObject data) {
		controller.sendDanmaku(data);
	}

	public void removeOrderEvents(JSONArray events, String senderUserId, String senderMobileId) {
		controller.removeOrderEvents(events, senderUserId, senderMobileId);
	}

	public void joinVoiceChannel(JSONObject data) {
		controller.joinVoiceChannel(data);
	}

	public void updateOrderEvents(JSONArray events, String senderUserId, String senderMobileId) {
		controller.updateOrderEvents(events, senderUserId, senderMobileId);
	}

	public void showDanmaku(String senderUserId, String senderMobileId) {
		controller.showDanmaku(senderUserId, senderMobileId);
	}

	public void leaveVoiceChannel(String senderUserId, String senderMobileId) {
		controller.leaveVoiceChannel(senderUserId, senderMobileId);
	}
}
