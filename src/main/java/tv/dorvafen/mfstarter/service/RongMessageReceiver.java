/*
 * Filters and dispatches incoming IM messages for FloatingService. A message is dropped while
 * roomJoined is set. It is also dropped unless it is a chat-room text message for the current
 * chatRoomId with non-empty content and extra. The extra JSON then picks the route: version-1
 * danmaku go whole to handleDanmakuFromMessage, emotion types to handleMagicEmojiMessage, and an
 * empty type to handleTextMessage, while heartbeats and other types are dropped.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.listener.MessageListener;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 直播消息接收
 */
class RongMessageReceiver implements MessageListener {
	
	final FloatingService floatingService;
	
	RongMessageReceiver(FloatingService service) {
		floatingService = service;
	}

	@Override
	public void onMessage(Message message) {
		String senderUserId = message.getSenderUserId();
		Conversation.ConversationType conversationType = message.getConversationType();
		String targetId = message.getTargetId();
		long sentTime = message.getSentTime();
		long receivedTime = message.getReceivedTime();
		MessageContent content = message.getContent();
		String messageText = "";
		String extra = "";
		// Non-text content leaves text and extra empty, so the filter below drops it.
		if (content instanceof TextMessage) {
			messageText = ((TextMessage)content).getContent();
			extra = ((TextMessage)content).getExtra();
		}
		Logger.i("MFLink-FloatingService", "received msg, senderUserId: " + senderUserId + 
				"\n type:" + conversationType + 
				"\n targetId:" + targetId + 
				"\n sentTime:" + sentTime + 
				"\n receivedTime:" + receivedTime + 
				"\n messageText:" + messageText + 
				"\n extra:" + extra + 
				"\n userId:" + floatingService.userId);
		// This check comes before the room filter, so during the two seconds after a join every
		// message is dropped, whatever its room.
		if(floatingService.roomJoined) {
			Logger.i("MFLink-FloatingService", "ignore rong messages in a few of seconds");
			return;
		}
		if(conversationType != Conversation.ConversationType.CHATROOM || !targetId.equals(floatingService.chatRoomId) ||
				(messageText == null || messageText.isEmpty()) ||
				(extra == null || extra.isEmpty())) {
			// 不是本聊天室的消息
			return;
		}

		Logger.d("MFLink-FloatingService", "mRongIMBlockedUserIds:" + floatingService.blockedUserIds);
		// These defaults are what the handlers receive for any key missing from extra.
		int isEmotionMsg = 0;
		int isTextMsg = 0;
		int showType = 0;
		int emotionMode = 1; // 1: emotion, 2: emotionscroll
		int versionCode = 0;
		String userGrade = "";
		String magicPicUrl = "";
		String magicAudioUrl = "";
		String msgId = "";
		int danmakuPriority = 0;
		String danmakuColor = "";
		int danmakuMode = 1;
		long danmakuDuration = 0;
		int danmakuHead = -1;
		int danmakuTail = -1;
		if(extra != null) {
			try {
				JSONObject json = new JSONObject(extra);
				versionCode = json.optInt("versionCode", 0);
				String type = json.optString("type", "");
				// A danmaku type counts only with versionCode 1; with any other version it matches
				// none of the branches below, leaves both flags 0 and is dropped.
				if(versionCode == 1) {
					if(type.equals("danmaku")) {
						// 弹幕消息
						floatingService.handleDanmakuFromMessage(message);
						return;
					}
				}
				if(type.equals("emotion")) {
					isEmotionMsg = 1;
					emotionMode = 1;
				} else if(type.equals("emotionscroll")) {
					isEmotionMsg = 1;
					emotionMode = 2;
				} else if(type.isEmpty()) {
					isTextMsg = 1;
				} else if(type.equals("heartbeat")) {
					Logger.i("MFLink-FloatingService", "received mf heartbeat");
					return;
				}
				showType = json.optInt("showType", 0);
				userGrade = json.optString("name", "");
				magicPicUrl = json.optString("magic", "");
				magicAudioUrl = json.optString("picUrl", "");
				msgId = json.optString("id", "");
				// A non-empty id in extra replaces the sender id passed on to the handlers.
				if(!msgId.isEmpty()) {
					Logger.i("MFLink-FloatingService", "senderUserId: " + msgId);
					senderUserId = msgId;
				}
				danmakuPriority = json.optInt("danmakuPriority", 0);
				danmakuColor = json.optString("danmakuColor", "");
				danmakuMode = json.optInt("danmakuMode", 1);
				danmakuDuration = json.optLong("danmakuDuration", 0);
				danmakuHead = json.optInt("danmakuHead", -1);
				danmakuTail = json.optInt("danmakuTail", -1);
			} catch (JSONException e) {
				// A parse error happens before either flag is set, so nothing is dispatched.
				e.printStackTrace();
			}
		}
		if(isEmotionMsg != 0) {
			// 魔法表情消息
			int emotionId = floatingService.parseMagicId(messageText);
			// emotionMode is 1 for emotion and 2 for emotionscroll; the danmaku fields are not
			// passed on this route.
			floatingService.handleMagicEmojiMessage(emotionId, senderUserId, targetId, showType, emotionMode, userGrade, magicPicUrl, magicAudioUrl);
		} else if(isTextMsg != 0) {
			// The text route gets all danmaku display fields but not showType or the magic URLs.
			floatingService.handleTextMessage(messageText, senderUserId, targetId, danmakuPriority, userGrade, danmakuColor, danmakuMode, danmakuDuration, danmakuHead, danmakuTail);
		}
	}
}
