/*
 * Animation listener for the GIF emoji path. When the animation ends, it stops the task's GIF
 * drawable, if there is one, and asks the service to remove the GIF view together with that
 * drawable.
 */
package tv.dorvafen.mfstarter.service;

import android.view.animation.Animation;

class AnimationStopListener implements Animation.AnimationListener {
	final FloatingService.MagicEmojiTask holder;

	AnimationStopListener(FloatingService.MagicEmojiTask holder) {
		this.holder = holder;
	}

	/**
	 * The drawable may be null, so it is stopped only when present; the view is removed either
	 * way.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) {
		// stop the animation
		if (holder.magicGifDrawable != null) {
			holder.magicGifDrawable.stop();
		}

		// remove the layout in the end, we do NOT need it anymore
		holder.service.removeMagicView(holder.magicGifView, holder.magicGifDrawable, false);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
