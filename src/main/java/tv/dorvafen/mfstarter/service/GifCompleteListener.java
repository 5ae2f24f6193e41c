/*
 * GIF library listener that logs completion and hands the task's GIF layout to onMagicFinished,
 * whatever loop number the library reports.
 */
package tv.dorvafen.mfstarter.service;

import pl.droidsonroids.gif.AnimationListener;

import tv.dorvafen.mfstarter.utils.Logger;

class GifCompleteListener implements AnimationListener {
	final FloatingService.MagicEmojiTask holder;
	GifCompleteListener(FloatingService.MagicEmojiTask holder){
		this.holder = holder;
	}
	@Override
	public void onAnimationCompleted(int loopNumber) {
		Logger.d("MFLink-FloatingService", "gif animation completed");
		holder.onMagicFinished(holder.magicGifLayout);
	}
}
