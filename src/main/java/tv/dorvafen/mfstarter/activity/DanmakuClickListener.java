/*
 * Click listener for the transparent activity's danmaku view. Both overloads write to the DFM log
 * tag and change no state.
 */
package tv.dorvafen.mfstarter.activity;

import android.util.Log;

import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/**
 * Only logs: the size of the clicked collection, or the text of the clicked item.
 */
class DanmakuClickListener implements IDanmakuView.OnDanmakuClickListener {
    final TransparentActivity transparentActivity;

    DanmakuClickListener(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    @Override
    public void onDanmakuClick(IDanmakus danmakus) {
        // size() is called without a null check, so the collection must be non-null here.
        Log.d("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
    }

    @Override
    public void onDanmakuClick(BaseDanmaku danmaku) {
        // If text is null, the log line shows "null".
        Log.d("DFM", "onDanmakuClick text:" + danmaku.text);
    }
}
