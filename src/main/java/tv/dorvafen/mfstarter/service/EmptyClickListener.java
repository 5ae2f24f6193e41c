/*
 * Click listener with an empty handler, so a click on its view has no effect.
 */
package tv.dorvafen.mfstarter.service;

import android.view.View;

class EmptyClickListener implements View.OnClickListener {
	final FloatingService service;
	EmptyClickListener(FloatingService service) {
		this.service = service;
	}
	@Override
	public void onClick(View view) {
	}
}
