/*
 * Animation listener for the image emoji path. When the hide animation ends, it asks the owning
 * service to remove the task's magic image view. Start and repeat events are ignored.
 */
package tv.dorvafen.mfstarter.service;

import android.view.animation.Animation;

class AnimationHideListener implements Animation.AnimationListener {
	final FloatingService.MagicEmojiTask holder;

	AnimationHideListener(FloatingService.MagicEmojiTask holder) {
		this.holder = holder;
	}

	/**
	 * No drawable is passed here, unlike the GIF path in AnimationStopListener.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// remove the emoji view in the end, we do NOT need it anymore
		holder.service.removeMagicView(holder.magicImageView, null, false);
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
