/*
 * Interprets remote-control keys for PlayerActivity by reading and writing its shared fields.
 * Key-down events, including repeats while a key is held, turn hold time into a volume change
 * (up/down), a seek target (left/right) or an auto-seek (fast forward/rewind). Key-up events end a
 * press. They re-arm seekAllowed, toggle play and pause through handler messages, or restart key
 * repeat. pendingKeyCode remembers the last key so that switching direction can restart timing
 * from the right baseline. lastStepTime is the time origin for each scaled step.
 */
package tv.dorvafen.mfstarter.activity;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class PlayerKeyListener implements View.OnKeyListener {
    final PlayerActivity player;

    PlayerKeyListener(PlayerActivity playerActivity) {
        player = playerActivity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.d("MFPlay-Splash", "onKey is reached. keyCode: " + keyCode);
        Log.d("MFPlay-Splash", "event action: " + event.getAction());
		Log.d("MFPlay-Splash", "event downtime: " + event.getDownTime());
		Log.d("MFPlay-Splash", "current time: " + SystemClock.uptimeMillis());
		// The key-up branch ends a press. The key-down branch below handles the first press and
		// every auto-repeat while the key is held.
		if(event.getAction() == KeyEvent.ACTION_UP) {

	        switch (keyCode) {
	        case KeyEvent.KEYCODE_DPAD_CENTER:
	        case KeyEvent.KEYCODE_ENTER:
	        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	        	// Re-arming seekAllowed makes the next key-down take a fresh baseline position and
	        	// time.
	        	player.seekAllowed = true;
	        	
				// While auto-seeking, a confirm key only stops the auto-seek and does not toggle
				// playback.
				if (player.autoSeeking) {

					player.stopAutoSeek(keyCode);
					return true;
				}
				if (player.playing) {
					try {
						// Sends message 3 while the video plays and message 4 otherwise, for the
						// player's handler to act on.
						if (player.videoView.isPlaying()) {
							player.handler.sendEmptyMessage(3);

						} else {

							player.handler.sendEmptyMessage(4);
						}
					} catch (IllegalStateException e) {
						Log.e("MFPlay-Splash", "videoview start failed!");
						e.printStackTrace();

						// Any failure while querying the video reports "ended" to the bridge and
						// sends message 8.
						PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
						player.handler.sendEmptyMessage(8);
					} catch (Exception e) {
						Log.e("MFPlay-Splash", "videoview start failed!");
						e.printStackTrace();

						PlayerActivity.videoBridge.notifyEvent("ended", "Media STOPPED");
						player.handler.sendEmptyMessage(8);
					}
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				// Stopping first ensures only one repeat runs for the released arrow key.
				player.stopKeyRepeat(keyCode);
				player.startKeyRepeat(keyCode);
				break;
			case KeyEvent.KEYCODE_MEDIA_REWIND:
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				// No re-arm here, so the next key-down keeps the current seekStep instead of
				// snapshotting the position.
				break;
	        default:
	        	player.seekAllowed = true;
	        	break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {

			// First key-down of a new press: snapshot the position as seekStep and restart the
			// hold timer. For seek keys, message 16 is sent as well.
			if (player.seekAllowed) {

				player.seekAllowed = false;
				player.seekStep = player.videoView.getCurrentPosition();
				if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND){
					player.handler.sendEmptyMessage(16);
				}
				
				player.lastStepTime = SystemClock.uptimeMillis();
			}

			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:

					player.remoteControlling = true;
					player.stopKeyRepeat(keyCode);
					if (player.autoSeeking) {
						player.stopAutoSeek(keyCode);
					}

					// A change of key restarts timing, so the new direction begins with a zero
					// step.
					if (keyCode != player.pendingKeyCode) 
						player.lastStepTime = SystemClock.uptimeMillis();
					
					long progressChange = SystemClock.uptimeMillis() - player.lastStepTime;
					// The step is elapsed milliseconds divided by 30000. For example, 600 ms since
					// the last applied step gives 0.02. Anything under 300 ms falls below the 0.01
					// threshold, and then no volume is set and volumeStep becomes -1, so the
					// elapsed time keeps accumulating.
					player.volumeStep = ((double) progressChange) / 30000;
					
					double newVolume = PlayerActivity.videoBridge.getVolume();
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
						newVolume += player.volumeStep;
					else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
						newVolume -= player.volumeStep;

					if (player.volumeStep >= 0.01) {
						PlayerActivity.videoBridge.setVolume(newVolume);
						player.lastStepTime = SystemClock.uptimeMillis();
					}
					else player.volumeStep = -1;

					// Message 15 carries newVolume whether or not it was applied above.
					Bundle volBundle = new Bundle();
					volBundle.putDouble("vol", newVolume);
					Message volumeMsg = new Message();
					volumeMsg.what = 15;  
					volumeMsg.setData(volBundle); 
					player.handler.sendMessage(volumeMsg);
					player.pendingKeyCode = keyCode;
					return true;

				
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:

					player.remoteControlling = true;
					player.stopKeyRepeat(keyCode);
					if (player.autoSeeking) {
						player.stopAutoSeek(keyCode);
					}
					if(!player.seekBar.isShown())
						player.handler.sendEmptyMessage(16);
					// Switching from another seek key continues from the last seekTarget.
					// Switching from a volume key restarts from the current playback position.
					if (keyCode != player.pendingKeyCode) {

						if (player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_LEFT  
								|| player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| player.pendingKeyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
								|| player.pendingKeyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
							player.seekStep = player.seekTarget;

						}else if (player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_UP
								|| player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							player.seekStep = player.videoView.getCurrentPosition();
						}
						player.lastStepTime = SystemClock.uptimeMillis();
						
					}
						
					
					// The offset is hold time times ten. Holding RIGHT for 1.5 s from seekStep
					// 60000 gives seekTarget 75000, so the seek runs at ten times real time.
					// lastStepTime is not reset on repeats of the same key, so the offset keeps
					// growing.
					int seekProgressChange = (int) ((SystemClock.uptimeMillis() - player.lastStepTime) * 10);
					Log.d("MFPlay-Splash", "progressChange: " + seekProgressChange);
							
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
						player.seekTarget = player.seekStep - seekProgressChange;
					else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
						player.seekTarget = player.seekStep + seekProgressChange;
					
					Log.d("MFPlay-Splash", "mSeekPosition: " + player.seekTarget);
					// The target is clamped to the range 0 to the video duration.
					if (player.seekTarget < 0)
						player.seekTarget = 0;
					if (player.seekTarget > player.videoView.getDuration())
						player.seekTarget = player.videoView.getDuration();

					player.pendingKeyCode = keyCode;
					return true;
				
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					
					player.remoteControlling = true;
					player.stopKeyRepeat(keyCode);
					// The current position is the default start. It is replaced by seekTarget when
					// the previous key was also a seek key, including a repeat of this same key,
					// so repeated presses chain from the last target.
					player.seekStep = player.videoView.getCurrentPosition();
					if (keyCode != player.pendingKeyCode) {

						if (player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_LEFT  
								|| player.pendingKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT
								|| player.pendingKeyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
								|| player.pendingKeyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
							player.seekStep = player.seekTarget;

						}
					}else {
						player.seekStep = player.seekTarget;						
					}
					player.seekTarget = player.seekStep;
					player.stopAutoSeek(keyCode);
					player.startAutoSeek(keyCode);
					// Setting this lets a later arrow or confirm key stop the auto-seek.
					player.autoSeeking = true;
					player.pendingKeyCode = keyCode;
													
					return true;
									
				}
			}

		// Keys left unhandled, and arrow or other key-ups, return false so the event continues to
		// normal dispatch.
		return false;
	}
}
