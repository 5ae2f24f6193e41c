package tv.dorvafen.mfstarter.activity;

class DanmakuEventListener implements master.flame.danmaku.a.d.a_2 {
    final TransparentActivity transparentActivity;

    DanmakuEventListener(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    /**
     * Starts the danmaku view from bg; the other three callbacks do nothing.
     */
    @Override
    public void bg() {
        this.transparentActivity.danmakuView.start();
    }

    @Override
    public void b(master.flame.danmaku.danmaku.model.e timer) {
    }

    @Override
    public void i(master.flame.danmaku.danmaku.model.c danmaku) {
    }

    @Override
    public void bh() {
    }
}
