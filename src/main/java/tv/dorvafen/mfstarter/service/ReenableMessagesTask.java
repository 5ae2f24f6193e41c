/*
 * Timer task that clears FloatingService.roomJoined, ending the pause during which
 * RongMessageReceiver drops every incoming message.
 */
package tv.dorvafen.mfstarter.service;

import java.util.TimerTask;

/**
 * 重新启用IM消息接收操作
 */
class ReenableMessagesTask extends TimerTask {
	
	final JoinChatRoomCallback joinCallback;
	
	ReenableMessagesTask(JoinChatRoomCallback callback) {
		joinCallback = callback;
	}

	@Override
	public void run() {
		joinCallback.floatingService.roomJoined = false;
	}
}
