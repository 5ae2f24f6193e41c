/*
 * Logs danmaku clicks for PlayerActivity under the tag DFM. One callback gets the set of shown
 * danmakus and logs its size; the other gets a single danmaku and logs its text.
 */
package tv.dorvafen.mfstarter.activity;

import android.util.Log;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

class PlayerDanmakuClickListener
		implements IDanmakuView.OnDanmakuClickListener {
	final PlayerActivity activity;

	PlayerDanmakuClickListener(PlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDanmakuClick(IDanmakus danmakuShownLists) {
		Log.d("DFM", "onDanmakuClick danmakus size:" + danmakuShownLists.size());
	}

	@Override
	public void onDanmakuClick(BaseDanmaku danmaku) {
		Log.d("DFM", "onDanmakuClick text:" + danmaku.text);
	}
}
