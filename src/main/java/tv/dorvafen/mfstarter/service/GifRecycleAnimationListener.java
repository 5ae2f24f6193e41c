/*
 * Animation callback that, when a magic emoji view's animation ends, hides the view, removes it
 * from the magic layout and queues its GIF for recycling.
 */
package tv.dorvafen.mfstarter.service;

import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

import pl.droidsonroids.gif.GifDrawable;

class GifRecycleAnimationListener implements Animation.AnimationListener {
	final FloatingService service;
	final View view;
	final GifDrawable drawable;

	GifRecycleAnimationListener(FloatingService service, View view, GifDrawable drawable) {
		this.service = service;
		this.view = view;
		this.drawable = drawable;
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		view.setVisibility(View.GONE);
		service.magicLayout.removeView(view);
		// Recycling goes through message 6, so it runs on the handler's thread after the view is
		// already detached; a null drawable skips it.
		if (drawable != null) {
			Message msg = new Message();
			msg.what = 6;
			msg.obj = drawable;
			service.mHandler.sendMessage(msg);
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {

	}
	@Override
	public void onAnimationStart(Animation animation) {

	}
}
