/*
 * Callback for sending a heartbeat message through the Rong IM client. It only logs: on failure it
 * records the error code's value and text, and on success it writes a success line.
 */
package tv.dorvafen.mfstarter.service;

import io.rong.imlib.RongIMClient;

import tv.dorvafen.mfstarter.utils.Logger;

class HeartbeatSendCallback extends RongIMClient.SendMessageCallback {
	final FloatingService.HeartbeatTask holder;
	HeartbeatSendCallback(FloatingService.HeartbeatTask holder){
		this.holder = holder;
	}

	@Override
	public void onError(Integer messageId, RongIMClient.ErrorCode errcode) {
		Logger.i("MFLink-FloatingService", "rong im send heartbeat message error:" 
				+ errcode.getValue() + " " 
				+ errcode.getMessage());
	}
	@Override
	public void onSuccess(Integer messageId) {
		Logger.i("MFLink-FloatingService", "rong im send heartbeat message success");
	}
}
