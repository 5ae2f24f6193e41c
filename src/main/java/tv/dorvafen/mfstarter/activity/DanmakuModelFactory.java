package tv.dorvafen.mfstarter.activity;

class DanmakuModelFactory extends master.flame.danmaku.danmaku.a.a_2 {
    final TransparentActivity transparentActivity;

    DanmakuModelFactory(TransparentActivity transparentActivity) {
        this.transparentActivity = transparentActivity;
    }

    /**
     * Each call returns a new model.android.d instance, so no model is shared between calls.
     */
    @Override
    protected master.flame.danmaku.danmaku.model.l cE() {
        return newDanmakuModel();
    }

    protected master.flame.danmaku.danmaku.model.android.d newDanmakuModel() {
        return new master.flame.danmaku.danmaku.model.android.d();
    }
}
