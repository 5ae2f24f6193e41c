/*
 * Binds a Flint media player, built from the given context and DLNA renderer, to the player
 * activity. Incoming media messages are only logged and reported as unhandled by returning false.
 */
package tv.dorvafen.mfstarter.activity;

import android.util.Log;

import tv.dorvafen.flint.FlintContext;
import tv.dorvafen.flint.media.DlnaRenderer;
import tv.dorvafen.flint.media.FlintMediaPlayerBase;

class FlintMediaListener extends FlintMediaPlayerBase {
	final PlayerActivity activity;

	FlintMediaListener(PlayerActivity activity, FlintContext context, DlnaRenderer r) {
		super(context, r);
		this.activity = activity;
	}

	@Override
	public boolean onMediaMessage(String msg) {
		Log.d("MFPlay-Splash", "FlintMediaPlayer onMediaMessage: " + msg);
		return false;
	}
}
