/*
 * Reacts to the outcome of joining an IM chat room for FloatingService. Both outcomes post a
 * handler message, report the changechatroom command result and send the join-channel result.
 * Success also blocks incoming IM messages for two seconds by setting roomJoined and scheduling
 * ReenableMessagesTask to clear it.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import java.util.Timer;

import tv.dorvafen.feedback.LaunchStatsReporter;
import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;
import tv.dorvafen.mfstarter.statistics.FeedbackReporter;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 加入聊天室结果回调
 */
class JoinChatRoomCallback extends RongIMClient.OperationCallback {
	
	/** one timer for every join's re-enable task */
	private static final Timer REENABLE_TIMER = new Timer(true);

	final FloatingService floatingService;
	final String chatRoomId;
	
	JoinChatRoomCallback(FloatingService service, String roomId) {
		floatingService = service;
		chatRoomId = roomId;
	}
	
	@Override
	public void onError(RongIMClient.ErrorCode errorCode) {
		Logger.d("MFLink-FloatingService", "join chatroom[" + chatRoomId + "] failed. error:" + errorCode.getValue() + " " + errorCode.getMessage());
		long cur = System.currentTimeMillis();
		Logger.d("MFLink-FloatingService", "cur:" + cur + ", mDisconnectRongIMTime:" + floatingService.pendingTime);
		// A failure within 1000 ms of the disconnect stamped by RongConnectionStatusListener posts
		// 20 instead of 17; for example, pendingTime 10000 and cur 10800 differ by 800, so 20 is
		// sent.
		if(floatingService.pendingTime > 0 && (cur - floatingService.pendingTime) <= 1000L) {
			floatingService.mHandler.sendEmptyMessage(20);
		} else {
			floatingService.mHandler.sendEmptyMessage(17);
		}
		MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -15);
		JoinChannelMessageHandler.sendJoinChannelResult(false);
	}

	@Override
	public void onSuccess() {
		Logger.d("MFLink-FloatingService", "join chatroom[" + chatRoomId + "] success");
		// 停2秒不接受IM消息
		floatingService.roomJoined = true;
		// All joins share the one daemon timer, so a second join within two seconds adds a second
		// task and each task clears the flag at its own time.
		REENABLE_TIMER.schedule(new ReenableMessagesTask(this), 2000L);
		floatingService.mHandler.sendEmptyMessage(18);
		// 报告服务器已经加入直播间
		if(Globals.maxStartCount >= 2) {
			// Join statistics are sent only when Globals.maxStartCount is at least 2.
			LaunchStatsReporter.getInstance(floatingService.getApplicationContext()).sendJoinChatRoom();
			FeedbackReporter.getInstance().reportChatRoomJoined();
		}
		MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", 0);
		JoinChannelMessageHandler.sendJoinChannelResult(true);
	}
}
