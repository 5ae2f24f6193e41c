/*
 * Handles the server reply for an event's configuration and applies its danmaku settings to the
 * shared FloatingService. A reply counts only when it comes from Globals.eventInfoUrl, has result
 * true, has a message object, and that object's id equals eventId. It then writes the status and
 * hide-window times into service fields, shows or hides danmaku, and restarts the check timer when
 * a time boundary is still pending.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.Logger;

/**
 * 从服务器获取活动配置信息的回调
 */
class EventInfoCallback implements HttpRequestTask.ResultCallback {
	
	final FloatingService floatingService;
	final int eventId;
	
	EventInfoCallback(FloatingService service, int id) {
		floatingService = service;
		eventId = id;
	}
	
	/**
	 * Download completion is not used for this request; only onRequestResult carries the reply.
	 */
	@Override
	public void onDownloadComplete(boolean success, String url, String result) {}
	
	@Override
	public void onRequestResult(String url, String result) {
		if(!url.equals(Globals.eventInfoUrl)) {
			Logger.i("MFLink-FloatingService", "get event info from server failed, not the same url");
			return;
		}
		if(result != null && !result.isEmpty()) {
			Logger.d("MFLink-FloatingService", "get event info from server:" + result);
			try {
				// Only this constructor throws on malformed text, since the opt getters fall back
				// to defaults, so a bad reply changes no service state.
				JSONObject json = new JSONObject(result);
				boolean goalResult = json.optBoolean("result", false);
				if(!goalResult) {
					Log.i("MFLink-FloatingService", "get event info from server failed, result:" + goalResult);
					return;
				}
				JSONObject message = json.optJSONObject("message");
				if(message == null) {
					Log.i("MFLink-FloatingService", "get event info from server failed, message is null");
					return;
				}
				int fieldId = message.optInt("id", -1);
				if(fieldId != eventId) {
					Log.d("MFLink-FloatingService", "get event info from server failed, not same event");
					return;
				}
				floatingService.danmakuStatusFromServer = message.optInt("danmakuStatus", 1); // 默认为打开弹幕
				floatingService.hideDanmakuStartTime = message.optLong("hideDanmakuStartTime", 0);
				floatingService.hideDanmakuEndTime = message.optLong("hideDanmakuEndTime", 0);
				// hideAllEventDanmaku true overrides whatever danmakuStatus gave and forces 0.
				if(message.optBoolean("hideAllEventDanmaku", false)) {
					floatingService.danmakuStatusFromServer = 0;
				}
				if(floatingService.danmakuStatusFromServer == 0) {
					// 隐藏弹幕
					floatingService.hideDanmaku();
				} else {
					floatingService.showDanmaku();
				}
				// The old timer is always stopped first, so at most one runs, and it is restarted
				// only when a boundary still matters: status 1 with hideDanmakuStartTime 0 ends
				// with no timer, while status 0 with hideDanmakuEndTime 500 starts one.
				floatingService.stopCheckDanmakuTimer();
				if(floatingService.danmakuStatusFromServer == 1 && floatingService.hideDanmakuStartTime > 0 || floatingService.danmakuStatusFromServer == 0 && floatingService.hideDanmakuEndTime > 0) {
					// 间隔一段时间检查一次弹幕状态
					floatingService.startCheckDanmakuTimer();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Logger.i("MFLink-FloatingService", "get event info from server failed, download failed");
		}
	}
}
