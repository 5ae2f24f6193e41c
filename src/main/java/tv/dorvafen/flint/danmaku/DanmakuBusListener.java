/*
 * Decodes text messages arriving on the danmaku bus into calls on DanmakuBridge. Each message goes
 * first to the bridge's handleMediaMessages hook. If not consumed, it is parsed as a JSON object
 * whose "cmd" string selects a branch, and that branch pulls its fields from the nested "data"
 * object and calls the matching bridge method, which forwards to the controller. Two query
 * commands instead reply to the bus-level senderId through the bridge's send methods. Connect and
 * disconnect events are only logged.
 */
package tv.dorvafen.flint.danmaku;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorvafen.flint.MessageBus;

class DanmakuBusListener extends MessageBus {
	/**
	 * Final and set in the constructor; every handler reaches the logger and the controller
	 * through this reference.
	 */
	final DanmakuBridge bridge;

	DanmakuBusListener(DanmakuBridge bridge, String urn) {
		super(urn);
		this.bridge = bridge;
	}

	@Override
	public void onSenderConnected(String senderId) {
		bridge.logger.e("danmaku message bus received sender connected:" + senderId);
	}

	@Override
	public void onSenderDisconnected(String senderId) {
		bridge.logger.e("danmaku message bus received sender disconnected:" + senderId);
	}

	@Override
	public void onMessage(final String message, String senderId) {
		// The full payload is logged at debug level before any parsing, so malformed messages
		// still show up in the log.
		bridge.logger.d("danmaku message bus received payload[" + message + "]senderId[" + senderId + "]");
		// Consumed messages stop here; with the bridge's current hook this branch is never taken.
		if (bridge.handleMediaMessages(message)) {
			bridge.logger.w("Consumed this message![" + message + "]");
			return;
		} else {
			try {
				// A parse failure, a missing "cmd" or a missing required field inside "data"
				// throws here or below and lands in the catch at the end. The whole message is
				// then skipped and the controller receives nothing for it.
				JSONObject jsonObject = new JSONObject(message);
				String cmd = jsonObject.getString("cmd");
				// Commands are matched by exact, case-sensitive string comparison. A "cmd" that
				// matches no branch is ignored without any log line.
				if (cmd.equals("start")) {
					// optJSONObject yields null both when "data" is absent and when it is not an
					// object, so {"cmd":"start","data":"x"} takes the warning branch.
					JSONObject startData = jsonObject.optJSONObject("data");
					if (startData != null) {
						bridge.logger.d("FlintMediaPlayer got external: " + startData.toString());
						bridge.startDanmaku(startData);
					} else {
						bridge.logger.w("start cmd with no data");
					}
				} else if (cmd.equals("changeUser")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						// token, userId and mobileDeviceId are required: if any is missing,
						// getString throws and changeUser is not called. The two sender ids fall
						// back to "" instead.
						String token = data.getString("token");
						String userId = data.getString("userId");
						String mobileDeviceId = data.getString("mobileDeviceId");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.changeUser(token, userId, mobileDeviceId, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("changeUser cmd with no data");
					}
				} else if (cmd.equals("changeChatRoom")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						String chatRoomId = data.getString("chatRoomId");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.changeChatRoom(chatRoomId, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("changeChatRoom cmd with no data");
					}
				} else if (cmd.equals("blockUsers")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						// userIds must be a JSON array. An empty array is passed on as is, so what
						// an empty list means is up to the controller.
						JSONArray userIds = data.getJSONArray("userIds");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.blockUsers(userIds, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("blockUsers cmd with no data");
					}
				} else if (cmd.equals("unblockUsers")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						JSONArray userIds = data.getJSONArray("userIds");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.unblockUsers(userIds, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("unblockUsers cmd with no data");
					}
				} else if (cmd.equals("updateBlockedUsers")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						JSONArray userIds = data.getJSONArray("userIds");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.updateBlockedUsers(userIds, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("updateBlockedUsers cmd with no data");
					}
				} else if (cmd.equals("send")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						bridge.logger.d("FlintMediaPlayer got danmaku: " + data.toString());
						bridge.sendDanmaku(data);
					} else {
						bridge.logger.w("send cmd with no data");
					}
				} else if (cmd.equals("showDanmaku")) {
					// Unlike most commands, showDanmaku works without a data object:
					// {"cmd":"showDanmaku"} calls showDanmaku("", "").
					String senderUserId = "";
					String senderMobileId = "";
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						senderUserId = data.optString("senderUserId", "");
						senderMobileId = data.optString("senderMobileId", "");
					}
					bridge.showDanmaku(senderUserId, senderMobileId);
				} else if (cmd.equals("hideDanmaku")) {
					String senderUserId = "";
					String senderMobileId = "";
					// priority defaults to 0 both when data is missing and when data has no usable
					// "priority", so {"cmd":"hideDanmaku"} becomes hideDanmaku("", "", 0). The
					// argument order differs from the payload: sender ids come first and priority
					// last.
					int priority = 0;
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						senderUserId = data.optString("senderUserId", "");
						senderMobileId = data.optString("senderMobileId", "");
						priority = data.optInt("priority", 0);
					}
					bridge.hideDanmaku(senderUserId, senderMobileId, priority);
				} else if (cmd.equals("setDanmakuTransparency")) {
					JSONObject transparencyData = jsonObject.optJSONObject("data");
					if (transparencyData != null) {
						bridge.logger.d("FlintMediaPlayer got transparencyData: " + transparencyData.toString());
						// The JSON number is read as a double and narrowed to float; for example,
						// {"transparency":0.5} reaches setTransparency as 0.5f. No range check is
						// applied here.
						float transparency = (float) transparencyData.getDouble("transparency");
						String senderUserId = transparencyData.optString("senderUserId", "");
						String senderMobileId = transparencyData.optString("senderMobileId", "");
						bridge.setTransparency(transparency, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("setDanmakuTransparency cmd with no data");
					}
				} else if (cmd.equals("setDanmakuTextSizeScale")) {
					JSONObject scaleData = jsonObject.optJSONObject("data");
					if (scaleData != null) {
						bridge.logger.d("FlintMediaPlayer got scaleData: " + scaleData.toString());
						// Uses the same narrowing as transparency, so a scale of 1.25 arrives as
						// 1.25f.
						float scale = (float) scaleData.getDouble("scale");
						String senderUserId = scaleData.optString("senderUserId", "");
						String senderMobileId = scaleData.optString("senderMobileId", "");
						bridge.setTextSizeScale(scale, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("setDanmakuTextSizeScale cmd with no data");
					}
				} else if (cmd.equals("setDanmakuMaxmumLines")) {
					JSONObject linesData = jsonObject.optJSONObject("data");
					if (linesData != null) {
						bridge.logger.d("FlintMediaPlayer got linesData: " + linesData.toString());
						// lines is required; a missing key throws, and the max-lines setting is
						// left untouched.
						int lines = linesData.getInt("lines");
						String senderUserId = linesData.optString("senderUserId", "");
						String senderMobileId = linesData.optString("senderMobileId", "");
						bridge.setMaxLines(lines, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("setDanmakuMaxmumLines cmd with no data");
					}
				} else if (cmd.equals("joinVoiceChannel")) {
					JSONObject channel = jsonObject.optJSONObject("data");
					if (channel != null) {
						bridge.logger.d("FlintMediaPlayer got channel: " + channel.toString());
						// The channel object is handed over whole, including any sender ids it
						// carries; this branch extracts nothing from it.
						bridge.joinVoiceChannel(channel);
					} else {
						bridge.logger.w("joinVoiceChannel cmd with no data");
					}
				} else if (cmd.equals("leaveVoiceChannel")) {
					// Like showDanmaku, leaveVoiceChannel accepts a message with no data and then
					// passes empty sender ids.
					String senderUserId = "";
					String senderMobileId = "";
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						senderUserId = data.optString("senderUserId", "");
						senderMobileId = data.optString("senderMobileId", "");
					}
					bridge.leaveVoiceChannel(senderUserId, senderMobileId);
				} else if (cmd.equals("mute")) {
					JSONObject muteData = jsonObject.optJSONObject("data");
					if (muteData != null) {
						bridge.logger.d("FlintMediaPlayer got muteData: " + muteData.toString());
						// The payload key is "muteSpeaker", not "muted", and setMute receives its
						// value directly.
						boolean muted = muteData.getBoolean("muteSpeaker");
						String senderUserId = muteData.optString("senderUserId", "");
						String senderMobileId = muteData.optString("senderMobileId", "");
						bridge.setMute(muted, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("mute cmd with no data");
					}
				} else if (cmd.equals("showMagicEmoji")) {
					JSONObject showData = jsonObject.optJSONObject("data");
					if (showData != null) {
						bridge.logger.d("FlintMediaPlayer got showMagicEmoji: " + showData.toString());
						// show is required; omitting it throws before showMagicEmoji is called.
						boolean show = showData.getBoolean("show");
						String senderUserId = showData.optString("senderUserId", "");
						String senderMobileId = showData.optString("senderMobileId", "");
						bridge.showMagicEmoji(show, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("showMagicEmoji cmd with no data");
					}
				} else if (cmd.equals("addOrderEvents")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						// The three order-event commands share this shape: "events" must be an
						// array, and the array is forwarded without being inspected here.
						JSONArray events = data.getJSONArray("events");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.addOrderEvents(events, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("addOrderEvents cmd with no data");
					}
				} else if (cmd.equals("removeOrderEvents")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						JSONArray events = data.getJSONArray("events");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.removeOrderEvents(events, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("removeOrderEvents cmd with no data");
					}
				} else if (cmd.equals("updateOrderEvents")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						JSONArray events = data.getJSONArray("events");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.updateOrderEvents(events, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("updateOrderEvents cmd with no data");
					}
				} else if (cmd.equals("setDanmakuDisplayType")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						// type is passed on as a raw int, and which values are valid is left to
						// the controller.
						int type = data.getInt("type");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.setDisplayType(type, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("setDanmakuDisplayType cmd with no data");
					}
				} else if (cmd.equals("setInteractState")) {
					JSONObject data = jsonObject.optJSONObject("data");
					if (data != null) {
						// interactMsg must itself be a JSON object; a string or a missing value
						// throws, and nothing is forwarded.
						JSONObject interactMsg = data.getJSONObject("interactMsg");
						String senderUserId = data.optString("senderUserId", "");
						String senderMobileId = data.optString("senderMobileId", "");
						bridge.setInteractState(interactMsg, senderUserId, senderMobileId);
					} else {
						bridge.logger.w("setInteractState cmd with no data");
					}
				} else if (cmd.equals("getReceiverSystemInfo")) {
					bridge.sendSystemInfo(senderId);
				} else if (cmd.equals("getReceiverDanmakuInfo")) {
					bridge.sendDanmakuInfo(senderId);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
