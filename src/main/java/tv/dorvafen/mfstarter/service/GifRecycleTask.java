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
		Message msg2 = new Message();
		msg2.what = 6;
		msg2.obj = drawable;
		service.mHandler.sendMessage(msg2);
		service.interactionTask = null;
	}
}
