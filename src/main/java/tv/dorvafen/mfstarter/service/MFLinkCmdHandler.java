/*
 * Parses JSON command messages of the form {cmd, id, data} and sends each one to the floating
 * service, the starter service, bind management or the report senders, then reports the outcome
 * through an optional ResultCallback. Every command except bind is rejected unless the sender id
 * is bound or ignoreBind is set. Chat-room changes are handled one at a time: while one is in
 * flight, later changechatroom, enterchatroom, showdanmaku and showmagic requests are held in
 * fields and replayed by onCmdResult when a changechatroom result arrives. Bind requests are
 * forwarded as message 4 on the Handler given to setHandler.
 */
package tv.dorvafen.mfstarter.service;

import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.statistics.FeedbackReporter;
import tv.dorvafen.mfstarter.utils.Logger;
import tv.dorvafen.mfstarter.utils.MfLinkUtils;
import tv.dorvafen.feedback.LaunchStatsReporter;

public class MFLinkCmdHandler {
	
	/**
	 * Receives the outcome of handleCommand. params is always the raw message string, and
	 * cmdResult stays an empty object unless the command produced data (getinfo and the two
	 * get-receiver commands).
	 */
	public static abstract class ResultCallback {
		public abstract void onResult(boolean success, String cmd, String params, JSONObject cmdResult);
	}
	
	/**
	 * One shared instance is created on the first getInstance call, so the pending fields below
	 * are shared by every caller.
	 */
	private static MFLinkCmdHandler instance = null;
	/**
	 * Target for bind requests; while it is null, bind commands still report success but nothing
	 * is sent.
	 */
	private Handler handler = null;
	/**
	 * Last value set by interfacechannel and returned by getChannel; packageName is set the same
	 * way by interfacepackagename.
	 */
	private String channel = "";
	private String packageName = "";
	/**
	 * True from the start of a chat-room change or entry until onCmdResult receives a
	 * changechatroom result.
	 */
	private boolean changingChatRoom = false;
	/**
	 * The pending change keeps only the newest channel id, with "null" meaning no channel. The
	 * pending enter keeps the whole raw message so it can be run again through handleCommand.
	 */
	private String pendingChatRoomChange = "";
	private String pendingChatRoomEnter = "";
	/**
	 * A later hide command clears the matching pending show flag, so show followed by hide during
	 * a change leaves nothing to replay.
	 */
	private boolean pendingShowDanmaku = false;
	private boolean pendingShowMagic = false;
	
	public static MFLinkCmdHandler getInstance() {
		if (instance == null) {
			instance = new MFLinkCmdHandler();
		}
		return instance;
	}
	
	public void setHandler(Handler phandler) {
		handler = phandler;
	}
	
	/**
	 * Returns true for any recognised command that passes its checks, and for unrecognised cmd
	 * values, which fall through to the success path. A null, blank or non-JSON message returns
	 * false and never calls the callback.
	 */
	public boolean handleCommand(String smsg, boolean ignoreBind, ResultCallback callback) {
		boolean success = false;
		Logger.d("MFLink-MFLinkCmdHandler", "handle message");
		if (smsg == null || smsg.trim().isEmpty()) {
			Logger.i("MFLink-MFLinkCmdHandler", "handle message with null or empty string");
		} else {
			try {
				JSONObject jsonObject = new JSONObject(smsg);
				// getString throws when cmd is missing, so such a message ends in the
				// JSONException branch with no callback.
				String cmd = jsonObject.getString("cmd");
				String senderId = jsonObject.optString("id");
				JSONObject data = jsonObject.optJSONObject("data");
				JSONObject cmdResult = new JSONObject();
				// Example: {"cmd":"showdanmaku","id":"u1"} from an unbound u1 with ignoreBind
				// false only triggers onResult(false, ...).
				if (!cmd.equalsIgnoreCase("bind")
						&& !BindUserManager.getInstance().isUserBind(senderId)
						&& !ignoreBind) {
					Logger.i("MFLink-MFLinkCmdHandler", "sender user id is not binded");
					if (callback != null) {
						callback.onResult(success, cmd, smsg, cmdResult);
					}
					return success;
				}
				if (cmd.equalsIgnoreCase("interfacechannel")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message interfacechannel");
					if (data != null) {
						channel = data.optString("channel", "");
					}
				} else if (cmd.equalsIgnoreCase("interfacepackagename")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message interfacepackagename");
					if (data != null) {
						packageName = data.optString("name", "");
					}
				} else if (cmd.equalsIgnoreCase("stopscreenplusservice")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message stopscreenplusservice");
					success = true;
					if (callback != null) {
						callback.onResult(success, cmd, smsg, cmdResult);
					}
					// The callback fires before shutdownService, and this branch returns directly
					// instead of reaching the shared success path below.
					MFStarterService.shutdownService();
					return success;
				} else if (cmd.equalsIgnoreCase("disabledanmaku")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message disabledanmaku");
					MFStarterService.setDanmakuDisabled(true);
				} else if (cmd.equalsIgnoreCase("enabledanmaku")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message enabledanmaku");
					MFStarterService.setDanmakuDisabled(false);
				} else if (cmd.equalsIgnoreCase("showdanmaku")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message showDanmaku");
					boolean isRemoteController = false;
					if (data != null) {
						isRemoteController = data.optBoolean("isRemoteController", false);
					}
					// The on/off event is reported only when Globals.maxStartCount is at least 2;
					// the visibility change happens either way.
					if (Globals.maxStartCount >= 2) {
						FeedbackReporter.getInstance().reportDanmakuOnOff(1);
						LaunchStatsReporter.getInstance(Globals.getContext()).sendDanmakuOnOff(1);
					}
					if (!changingChatRoom) {
						FloatingService.setDanmakuVisibleByUser(true);
					} else {
						Logger.d("MFLink-MFLinkCmdHandler", "isChangingChatroom, handle showDanmaku later");
						pendingShowDanmaku = true;
					}
				} else if (cmd.equalsIgnoreCase("hidedanmaku")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message hidedanmaku");
					boolean isRemoteController = false;
					if (data != null) {
						isRemoteController = data.optBoolean("isRemoteController", false);
					}
					if (Globals.maxStartCount >= 2) {
						FeedbackReporter.getInstance().reportDanmakuOnOff(0);
						LaunchStatsReporter.getInstance(Globals.getContext()).sendDanmakuOnOff(0);
					}
					// Hide takes effect at once, even during a chat-room change, and cancels any
					// show waiting to be replayed.
					pendingShowDanmaku = false;
					FloatingService.setDanmakuVisibleByUser(false);
				} else if (cmd.equalsIgnoreCase("showmagic")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message showMagic");
					if (!changingChatRoom) {
						FloatingService.setMagicVisibleByUser(true);
					} else {
						Logger.d("MFLink-MFLinkCmdHandler", "isChangingChatroom, handle showMagic later");
						pendingShowMagic = true;
					}
				} else if (cmd.equalsIgnoreCase("hidemagic")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message hidemagic");
					pendingShowMagic = false;
					FloatingService.setMagicVisibleByUser(false);
				} else if (cmd.equalsIgnoreCase("changechatroom")) {
					String channelId = null;
					if (data != null) {
						channelId = data.optString("channelId", null);
					}
					if (!changingChatRoom) {
						// A missing or empty channelId is sent on as the string "null".
						changeChatRoom(channelId == null || channelId.isEmpty() ? "null" : channelId);
					} else {
						Logger.d("MFLink-MFLinkCmdHandler", "isChangingChatroom, handle change chat room later");
						// Only the newest deferred change is kept; for example, requests for A and
						// then B during one change leave "B" pending.
						pendingChatRoomChange = channelId == null || channelId.isEmpty() ? "null" : channelId;
					}
				} else if (cmd.equalsIgnoreCase("getinfo")) {
					Logger.i("MFLink-MFLinkCmdHandler", "handle message getInfo");
					cmdResult = FloatingService.getStatusJson();
					Logger.i("MFLink-MFLinkCmdHandler", "handle message getInfo , cmdResult:" + cmdResult.toString());
				} else if (cmd.equalsIgnoreCase("bind")) {
					if (senderId == null || senderId.trim().isEmpty()) {
						if (callback != null) {
							callback.onResult(success, cmd, smsg, cmdResult);
						}
						return success;
					}
					// Success here only means the request was queued to the handler, if one is
					// set.
					sendBindMessage(senderId);
				} else if (cmd.equalsIgnoreCase("unbind")) {
					if (senderId == null || senderId.trim().isEmpty()) {
						if (callback != null) {
							callback.onResult(success, cmd, smsg, cmdResult);
						}
						return success;
					}
					unbindUser(senderId);
				} else if (cmd.equalsIgnoreCase("enterchatroom")) {
					String chatRoomId = null;
					if (data != null) {
						chatRoomId = data.optString("chatRoomId", null);
					}
					// Without a chatRoomId the command fails at once; with one, entry either
					// starts now or the full message is stored for replay.
					if (chatRoomId == null || chatRoomId.trim().isEmpty()) {
						if (callback != null) {
							callback.onResult(success, cmd, smsg, cmdResult);
						}
						return success;
					}
					if (!changingChatRoom) {
						enterChatRoom(senderId, chatRoomId);
					} else {
						// Because the raw message is stored, the replay in onCmdResult runs with
						// ignoreBind false and checks the sender's bind state again.
						pendingChatRoomEnter = smsg;
					}
				} else if (cmd.equalsIgnoreCase("changeuser")) {
					String token = "";
					if (data != null) {
						token = data.optString("token", "");
					}
					FloatingService.onChangeUser(token, senderId, null, senderId, null);
				} else if (cmd.equalsIgnoreCase("setdanmakutransparency")) {
					float transparency = 1.0f;
					if (data != null) {
						transparency = (float) data.optDouble("transparency", 1.0);
					}
					FloatingService.onSetDanmakuTransparency(transparency, senderId, null);
				} else if (cmd.equalsIgnoreCase("setdanmakutextsizescale")) {
					float scale = 1.0f;
					if (data != null) {
						scale = (float) data.optDouble("scale", 1.0);
					}
					FloatingService.onSetTextSizeScale(scale, senderId, null);
				} else if (cmd.equalsIgnoreCase("setdanmakumaxmumlines")) {
					int lines = 5;
					if (data != null) {
						lines = data.optInt("lines", 5);
					}
					FloatingService.onSetDanmakuMaxLines(lines, senderId, null);
				} else if (cmd.equalsIgnoreCase("joinvoicechannel")) {
					String channelId = "";
					String bgMusic = "";
					boolean active = false;
					int userId = -1;
					if (data != null) {
						channelId = data.optString("channelId", "");
						bgMusic = data.optString("extraInfo", "");
						userId = data.optInt("userId", -1);
						active = data.optBoolean("requestAudio", false);
					}
					MFStarterService.onJoinVoiceChannel(channelId, bgMusic, userId, active, senderId, null);
				} else if (cmd.equalsIgnoreCase("leavevoicechannel")) {
					MFStarterService.leaveVoiceChannel(senderId, null);
				} else if (cmd.equalsIgnoreCase("mute")) {
					boolean muteSpeaker = false;
					if (data != null) {
						muteSpeaker = data.optBoolean("muteSpeaker", false);
					}
					MFStarterService.setMuted(muteSpeaker, senderId, null);
				} else if (cmd.equalsIgnoreCase("updateblockedusers")) {
					JSONArray userIds = new JSONArray();
					if (data != null) {
						// optJSONArray returns null when the key is missing, so the empty default
						// array remains only when data itself is absent.
						userIds = data.optJSONArray("userIds");
					}
					FloatingService.onBlockUsers(userIds, "update", senderId, null);
				} else if (cmd.equalsIgnoreCase("updateorderevents")) {
					JSONArray eventTags = new JSONArray();
					if (data != null) {
						eventTags = data.optJSONArray("events");
					}
					FloatingService.onOrderEventTag(eventTags, "update", senderId, null);
				} else if (cmd.equalsIgnoreCase("setdanmakudisplaytype")) {
					int type = 0;
					if (data != null) {
						type = data.optInt("type", 0);
					}
					FloatingService.onSetDisplayType(type, senderId, null);
				} else if (cmd.equalsIgnoreCase("setinteractstate")) {
					JSONObject interactState = new JSONObject();
					if (data != null) {
						interactState = data.optJSONObject("interactMsg");
					}
					FloatingService.onSetInteractState(interactState, senderId, null);
				} else if(cmd.equalsIgnoreCase("getreceiversysteminfo")) {
                    cmdResult = MfLinkUtils.buildDeviceInfoJson();
				} else if (cmd.equalsIgnoreCase("getreceiverdanmakuinfo")) {
					cmdResult = FloatingService.getStatusJson();
				} else if (cmd.equalsIgnoreCase("setdevicefriendname")) {
					String deviceName = "";
					if (data != null) {
						deviceName = data.optString("name", "");
					}
					// A device name must be non-blank and at most 16 characters; a 17-character
					// name fails without calling setDeviceName.
					if (deviceName.trim().isEmpty()) {
						if (callback != null) {
							callback.onResult(success, cmd, smsg, cmdResult);
						}
						return success;
					}
					if (deviceName.length() > 16) {
						if (callback != null) {
							callback.onResult(success, cmd, smsg, cmdResult);
						}
						return success;
					}
					MFStarterService.setDeviceName(deviceName);
				}
				// Shared success path for every branch that did not return early, including
				// unrecognised commands.
				success = true;
				if (callback != null) {
					callback.onResult(success, cmd, smsg, cmdResult);
				}
			} catch (JSONException e) {
				Logger.i("MFLink-MFLinkCmdHandler", "parse message failed");
				e.printStackTrace();
			}
		}
		return success;
	}
	
	/**
	 * Sends message code 4 with the sender id as obj; nothing is sent while no handler is set.
	 */
	private void sendBindMessage(String senderId) {
		if (handler != null) {
			Message msg = handler.obtainMessage(4);
			msg.obj = senderId;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Acts only on changechatroom results. The result value is logged but not checked, so any
	 * result clears the busy state and replays the pending work in this order: change, enter, then
	 * the show flags.
	 */
	public void onCmdResult(String cmd, int result) {
		Logger.d("MFLink-MFLinkCmdHandler", "onCmdResult, cmd:" + cmd + ", result:" + result);
		if (cmd == null || cmd.trim().isEmpty()) {
			return;
		}
		if (cmd.equalsIgnoreCase("changechatroom")) {
			changingChatRoom = false;
			if (pendingChatRoomChange != null && !pendingChatRoomChange.isEmpty()) {
				Logger.d("MFLink-MFLinkCmdHandler", "onCmdResult, handle last changeChatroomMessage:" + pendingChatRoomChange);
				String tempString = pendingChatRoomChange;
				pendingChatRoomChange = "";
				// changeChatRoom sets changingChatRoom again, so a replayed enter below is
				// deferred once more instead of starting alongside the change.
				changeChatRoom(tempString);
			}
			if (pendingChatRoomEnter != null && !pendingChatRoomEnter.isEmpty()) {
				Logger.d("MFLink-MFLinkCmdHandler", "onCmdResult, handle last enterChatroomMessage:" + pendingChatRoomEnter);
				String tempString = pendingChatRoomEnter;
				pendingChatRoomEnter = "";
				handleCommand(tempString, false, null);
			}
			// The show flags are applied directly, even when a replayed change has just set
			// changingChatRoom again.
			if (pendingShowDanmaku) {
				Logger.d("MFLink-MFLinkCmdHandler", "onCmdResult, handle last showDanmakuMessage:" + pendingShowDanmaku);
				pendingShowDanmaku = false;
				FloatingService.setDanmakuVisibleByUser(true);
			}
			if (pendingShowMagic) {
				Logger.d("MFLink-MFLinkCmdHandler", "onCmdResult, handle last showMagicMessage:" + pendingShowMagic);
				pendingShowMagic = false;
				FloatingService.setMagicVisibleByUser(true);
			}
		}
	}
	
	private void changeChatRoom(String channelId) {
		Logger.d("MFLink-MFLinkCmdHandler", "handle message changeChatRoom, channelId:" + channelId);
		changingChatRoom = true;
		// A plain change passes only the channel, with "null" for no channel, and leaves the room
		// and sender arguments null.
		MFStarterService.onChangeChatRoom(channelId == null || channelId.trim().isEmpty() ? "null" : channelId, null, null);
	}
	
	private void enterChatRoom(String senderId, String chatRoomId) {
		Logger.d("MFLink-MFLinkCmdHandler", "handle message enterChatRoom, chatRoomId:" + chatRoomId);
		if (chatRoomId == null || chatRoomId.trim().isEmpty()) {
			return;
		}
		changingChatRoom = true;
		// Entry leaves the channel argument null and passes the room id and sender in the other
		// two positions.
		MFStarterService.onChangeChatRoom(null, chatRoomId, senderId);
	}
	
	private void unbindUser(String senderId) {
		BindUserManager.getInstance().removeBindUser(senderId);
	}
	
	public String getChannel() {
		return channel;
	}

}
