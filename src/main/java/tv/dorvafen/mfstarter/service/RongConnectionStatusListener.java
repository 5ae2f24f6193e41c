/*
 * Tracks IM connection status changes for FloatingService and drives the steps that depend on
 * them. Each call compares the new status with the previous one kept in connectionStatus, which is
 * written last. The chat-room join therefore runs only on the change into CONNECTED, not on a
 * repeated CONNECTED.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import tv.dorvafen.mfstarter.listener.ConnectionStatusCallback;
import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 直播IM状态监听
 */
class RongConnectionStatusListener implements ConnectionStatusCallback {
	
	final FloatingService floatingService;
	
	RongConnectionStatusListener(FloatingService service) {
		floatingService = service;
	}

	@Override
	public void onStatusChanged(ConnectionStatus status) {
		Logger.d("MFLink-FloatingService", "RongIMClient connection status changed: " + status.getValue() + " message:" + status.getMessage());
		// The disconnect time is stamped only when a connection was requested;
		// JoinChatRoomCallback reads it to spot a join failure that follows right after this
		// disconnect.
		if(status == ConnectionStatus.DISCONNECTED && floatingService.rongConnectRequested) {
			floatingService.pendingTime = System.currentTimeMillis();
		}
		if(status == ConnectionStatus.NETWORK_UNAVAILABLE) {
		}
		// Any status other than CONNECTED or CONNECTING stops the heartbeat.
		if(status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTING) {
			floatingService.stopHeartbeat();
		}
		if(status == ConnectionStatus.CONNECTED && floatingService.connectionStatus != ConnectionStatus.CONNECTED) {
			// 开始连接聊天室
			if(!floatingService.chatRoomId.isEmpty()) {
				floatingService.joinChatRoom(floatingService.chatRoomId);
			} else {
				// An empty chatRoomId leaves nothing to join, so the pending command is failed
				// instead.
				MFLinkCmdHandler.getInstance().onCmdResult("changechatroom", -16);
			}
		}
		if(status == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT) {
			Logger.d("MFLink-FloatingService", "RongIM is kicked offline by other client");
			floatingService.mHandler.sendEmptyMessage(19);
		}
		floatingService.connectionStatus = status;
	}

}
