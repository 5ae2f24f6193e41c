/*
 * Logs the result of leaving an IM chat room, tagged with the room id; neither outcome changes
 * FloatingService state, and the service reference is kept but never read here.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 退出聊天室结果回调，不做处理
 */
class QuitChatRoomCallback extends RongIMClient.OperationCallback {
	
	final FloatingService floatingService;
	final String chatRoomId;
	
	QuitChatRoomCallback(FloatingService service, String roomId) {
		floatingService = service;
		chatRoomId = roomId;
	}
	
	@Override
	public void onError(RongIMClient.ErrorCode errorCode) {
		Logger.d("MFLink-FloatingService", "quit chatroom[" + chatRoomId + "] failed. error:" + errorCode.getValue() + " " + errorCode.getMessage());
	}
	
	@Override
	public void onSuccess() {
		Logger.d("MFLink-FloatingService", "quit chatroom[" + chatRoomId + "] success");
	}
}
