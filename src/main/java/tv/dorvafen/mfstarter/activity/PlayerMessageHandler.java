/*
 * Carries out the player activity's commands on the thread of the Looper it was created on, chosen
 * by Message.what, so other code can post a code instead of touching the views directly. The codes
 * cover restart, play, pause, resume, seek, stop, volume, buffering, seek-bar refresh, network
 * speed, picture display and launching external apps. Playback codes act on videoView, and on
 * danmakuView when it is prepared, then report the new state through the static
 * PlayerActivity.videoBridge. When pause, resume or seek throws, the handler reports 'ended' and
 * posts code 8 through activity.handler, which shows the prepared view again.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

import tv.dorvafen.mfstarter.utils.MfLinkUtils;

class PlayerMessageHandler extends Handler {
	final PlayerActivity activity;

	PlayerMessageHandler(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.restartActivity();
			break;
		// Starts a fresh play: hides the prepared view, stops and then starts the speed timer so
		// only one runs, and plays the bridge's current URL.
		case 2:
			activity.showPreparedView(false);
			activity.stopSpeedTimer();
			activity.startSpeedTimer();
			activity.playVideoPath(PlayerActivity.videoBridge.getUrl());
			break;
		case 3:
			try {
				// A running auto-seek is stopped before pausing so it does not keep moving the
				// position; resume and seek use the same guard.
				if (activity.autoSeeking) {
					activity.stopAutoSeek(-2);
				}
				activity.videoView.pause();
				// danmakuView may be null, and the overlay is only paused once it is prepared.
				if ((activity.danmakuView != null) && (activity.danmakuView.isPrepared())) {
					activity.danmakuView.pause();
				}
				activity.showControlForPause(true);
				PlayerActivity.videoBridge.notifyEvent("pause", "Media PAUSED");
			} catch (IllegalStateException e) {
				Log.e("MFPlay-Splash", "videoview pause failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			} catch (Exception e) {
				Log.e("MFPlay-Splash", "videoview pause failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			}
			break;
		case 4:
			try {
				if (activity.autoSeeking) {
					activity.stopAutoSeek(-2);
				}
				activity.videoView.start();
				// The overlay is resumed only if it is actually paused, so an overlay that is
				// already running is left alone.
				if ((activity.danmakuView != null) && (activity.danmakuView.isPrepared())
						&& (activity.danmakuView.isPaused())) {
					activity.danmakuView.resume();
				}
				activity.showControlForPause(false);
				PlayerActivity.videoBridge.notifyEvent("playing", "Media RESUMED");
			} catch (IllegalStateException e) {
				Log.e("MFPlay-Splash", "videoview start failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			} catch (Exception e) {
				Log.e("MFPlay-Splash", "videoview start failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			}
			break;
		case 5:
			// 'seeked' is reported before the seek is tried, and 'waiting' is reported after it is
			// issued.
			PlayerActivity.videoBridge.notifyEvent("seeked", "Media sync before SEEKED");
			int pos = msg.arg1;
			try {
				if (activity.autoSeeking) {
					activity.stopAutoSeek(-2);
				}
				// Clamps the target to one millisecond before the end, e.g. duration 60000 with
				// arg1 60000 seeks to 59999.
				if (pos >= activity.videoView.getDuration()) {
					pos = activity.videoView.getDuration() - 1;
				}
				// keep the danmaku layer paused if the video was not playing before the seek
				boolean pause = !activity.videoView.isPlaying();
				activity.videoView.seekTo(pos);
				if ((activity.danmakuView != null) && (activity.danmakuView.isPrepared())) {
					// The overlay seeks to the same clamped position so both layers share one
					// timeline.
					activity.danmakuView.seekTo(Long.valueOf(pos));
					if (pause) {
						activity.danmakuView.pause();
					}
				}
				PlayerActivity.videoBridge.notifyEvent("waiting", "Media SEEK");
			} catch (IllegalStateException e) {
				Log.e("MFPlay-Splash", "videoview seek failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			} catch (Exception e) {
				Log.e("MFPlay-Splash", "videoview seek failed!");
				e.printStackTrace();
				PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
				activity.handler.sendEmptyMessage(8);
			}
			break;
		case 6:
			activity.syncVolume();
			break;
		case 7:
			// For mediaType 2, stopping only hides the image view. Other types stop video
			// playback, clear the bridge's URL and metadata, and show the prepared view.
			if (PlayerActivity.videoBridge.mediaType == 2) {
				activity.showImageView(false);
			} else {
				// playing is cleared before stopPlayback, so it stays false even if stopping
				// throws.
				activity.playing = false;
				try {
					activity.videoView.stopPlayback();
					PlayerActivity.videoBridge.setUrl(null);
					PlayerActivity.videoBridge.setMetadata(null);
				} catch (IllegalStateException e) {
					Log.e("MFPlay-Splash", "videoview stopPlayback failed!");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("MFPlay-Splash", "videoview stopPlayback failed!");
					e.printStackTrace();
				}
				activity.showPreparedView(true);
			}
			// 'ended' is reported for every media type, including after a failed stopPlayback.
			PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
			break;
		case 17:
			activity.showControlForSeek(false);
			break;
		case 16:
			activity.showControlForSeek(true);
			break;
		case 10:
			activity.hideControlForVolume();
			break;
		case 15:
			// The volume comes from the message Bundle under 'vol' and defaults to 0.0. The volume
			// timer is stopped and restarted on every change.
			double vol = msg.getData().getDouble("vol", 0.0D);
			activity.showControlForVolume(vol);
			activity.stopVolumeTimer();
			activity.startVolumeTimer();
			break;
		case 14:
			activity.showControlForBuffer(false);
			break;
		case 13:
			activity.showControlForBuffer(true);
			break;
		case 12:
			int currentPosition = activity.videoView.getCurrentPosition();
			int duration = activity.videoView.getDuration();
			Bundle bundle = msg.getData();
			// While a seek is in progress, the bar shows seekTarget instead of the player's
			// position, so it follows the requested point.
			if ((bundle != null) && (bundle.getBoolean("isSeeking", false))) {
				currentPosition = activity.seekTarget;
			}
			// The max is set before the progress so that a position beyond the old max is not
			// clipped.
			activity.seekBar.setMax(duration);
			activity.seekBar.setProgress(currentPosition);
			activity.timeMinText.setText(MfLinkUtils.formatTimeShort(currentPosition));
			activity.timeMaxText.setText(MfLinkUtils.formatTimeShort(duration));
			break;
		case 11:
			double speed = MfLinkUtils.getNetworkSpeed();
			// The speed is truncated to whole KB/s, e.g. 512.9 shows as '512KB/s'.
			String speedText = String.format("%dKB/s", (int) speed);
			activity.speedText.setText(speedText);
			break;
		case 8:
			activity.showPreparedView(true);
			break;
		case 18:
			activity.showControlForPicLoading(false);
			// The picture has loaded: hides the loading indicator and shows the bridge's picture.
			activity.setImage(PlayerActivity.videoBridge.picture);
			break;
		case 19:

			// Picture loading begins: shows the image view, clears the old image and shows the
			// loading indicator.
			activity.showImageView(true);
			activity.setImage(null);
			activity.showControlForPicLoading(true);
			break;
		case 20:
			// msg.obj must be a JSONObject or null; a null is ignored.
			JSONObject obj = (JSONObject) msg.obj;
			if (obj != null) {
				Log.d("MFPlay-Splash", " splashHandler execut playExternal ");
				activity.launchExternalApp(obj);
			}
			break;
		case 21:
			// msg.obj must hold the path String, which is handed to an explicitly named external
			// activity under the 'external' extra.
			String externalPath = (String) msg.obj;

			Intent externalIntent = new Intent();
			ComponentName cn = new ComponentName("com.sxy.transparent", "com.sxy.transparent.MainActivity");
			externalIntent.setClassName(cn.getPackageName(), cn.getClassName());
			externalIntent.putExtra("external", externalPath);
			activity.startActivity(externalIntent);
			break;
		case 22:
			// The text is forwarded as a broadcast under the 'text' extra instead of being drawn
			// on this activity's overlay.
			String text = (String) msg.obj;
			Intent danmakuIntent = new Intent();
			danmakuIntent.setAction("tv.dorvafen.transparent.action.new_danmaku");
			danmakuIntent.putExtra("text", text);
			activity.sendBroadcast(danmakuIntent);
		}
	}
}
