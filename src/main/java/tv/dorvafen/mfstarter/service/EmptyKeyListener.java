/*
 * Key listener that checks each key event's action but handles no key, so every event passes on
 * unconsumed.
 */
package tv.dorvafen.mfstarter.service;

import android.view.KeyEvent;
import android.view.View;

class EmptyKeyListener implements View.OnKeyListener {
	final FloatingService service;
	EmptyKeyListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (keyCode) {
				default:
					break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				default:
					break;
			}
		}
		// Returning false lets the view's default key handling run.
		return false;
	}
}
