/*
 * Timer task that, on each run, posts the notification task's current bitmap to the service's
 * handler as a message with what 8. The bitmap is therefore handled on the handler's thread, not
 * on the timer thread.
 */
package tv.dorvafen.mfstarter.service;

import android.os.Message;

import java.util.TimerTask;

class BitmapRefreshTask extends TimerTask {
	final FloatingService.NotificationTask holder;

	BitmapRefreshTask(FloatingService.NotificationTask holder) {
		this.holder = holder;
	}

	@Override
	public void run() {
		Message message = new Message();
		message.what = 8;
		message.obj = holder.bitmap;
		holder.service.mHandler.sendMessage(message);
	}
}
