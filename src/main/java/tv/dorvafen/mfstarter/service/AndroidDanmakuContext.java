package tv.dorvafen.mfstarter.service;

class AndroidDanmakuContext extends master.flame.danmaku.danmaku.a.a_2 {
	final FloatingService service;
	AndroidDanmakuContext(FloatingService service) {
		this.service = service;
	}
	@Override
	protected master.flame.danmaku.danmaku.model.l cE() {
		return createAndroidDanmaku();
	}
	protected master.flame.danmaku.danmaku.model.android.d createAndroidDanmaku() {
		return new master.flame.danmaku.danmaku.model.android.d();
	}
}
