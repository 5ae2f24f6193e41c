/*
 * Handles the outcome of logging in to the IM service. Success only logs, because the chat-room
 * join is started by the CONNECTED status in RongConnectionStatusListener. Both failure paths post
 * handler message 17, report a changechatroom failure (-11 for an error, -12 for a bad token) and
 * send a failed join-channel result.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.message.handler.JoinChannelMessageHandler;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * RongIM 登录回调
 */
class RongLoginCallback extends RongIMClient.ConnectCallback {
	
	final FloatingService floatingService;
	
	RongLoginCallback(FloatingService service) {
		floatingService = service;
	}

	@Override
	public void onError(RongIMClient.ErrorCode errorCode) {
		Logger.d("MFLink-FloatingService", "RongIMClient login failed, errorCode:" + errorCode.getValue() + " " + errorCode.getMessage());
		
		floatingService.mHandler.sendEmptyMessage(17);
		MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -11);
		JoinChannelMessageHandler.sendJoinChannelResult(false);
	}

	@Override
	public void onSuccess(String tokenUserId) {
		Logger.d("MFLink-FloatingService", "RongIMClient login successfully.");
		// Logs the client's current user id rather than the tokenUserId argument.
		Logger.d("MFLink-FloatingService", "tokenUserId:" + RongIMClient.getInstance().getCurrentUserId());
	}

	@Override
	public void onTokenIncorrect() {
		Logger.d("MFLink-FloatingService", "RongIMClient login failed, token incorrect");
		floatingService.mHandler.sendEmptyMessage(17);
		MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -12);
		JoinChannelMessageHandler.sendJoinChannelResult(false);
	}
}
