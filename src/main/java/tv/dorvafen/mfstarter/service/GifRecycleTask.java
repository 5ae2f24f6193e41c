/*
 * Timer task that, when fired, asks the handler to hide the interaction layout (message 14) and
 * then to recycle the GIF (message 6), and clears the service's interactionTask.
 */
package tv.dorvafen.mfstarter.service;

import android.os.Message;

import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;

class GifRecycleTask extends TimerTask {
	final FloatingService service;
	final GifDrawable drawable;
	GifRecycleTask(FloatingService service, GifDrawable gifDrawable) {
		this.service = service;
		this.drawable = gifDrawable;
	}
	@Override
	public void run() {
		service.mHandler.sendEmptyMessage(14);
		Message msg = new Message();
		msg.what = 6;
		msg.obj = drawable;
		service.mHandler.sendMessage(msg);
		service.interactionTask = null;
	}
}
