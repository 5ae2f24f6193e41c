package tv.dorvafen.mfstarter.service;

import java.util.TimerTask;

class DanmakuImageRetryTask extends TimerTask {
	final DanmakuImageManager manager;
	DanmakuImageRetryTask(DanmakuImageManager mgr) {
		this.manager = mgr;
	}
	@Override
	public void run() {
		new Thread(new HttpRequestTask("http://cdn.media-vendor.example/danmaku_image/danmaku_image.json", manager, null)).start();
	}
}
