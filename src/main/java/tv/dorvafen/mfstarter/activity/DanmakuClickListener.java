package tv.dorvafen.mfstarter.activity;

import android.util.Log;

/**
 * Only logs: the size of the collection passed to a, or the text of the item passed to j.
 */
class DanmakuClickListener implements master.flame.danmaku.a.l.a_2 {
    final TransparentActivity transparentActivity;

    DanmakuClickListener(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    @Override
    public void a(master.flame.danmaku.danmaku.model.l danmakus) {
        Log.d("DFM", "onDanmakuClick danmakus size:" + danmakus.size());
    }

    @Override
    public void j(master.flame.danmaku.danmaku.model.c danmakus) {
        Log.d("DFM", "onDanmakuClick text:" + danmakus.text);
    }
}
