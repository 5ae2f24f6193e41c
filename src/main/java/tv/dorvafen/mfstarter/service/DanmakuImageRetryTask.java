/*
 * Timer task that, when fired, starts a thread requesting the danmaku image list, with the result
 * going to the manager.
 */
package tv.dorvafen.mfstarter.service;

import java.util.TimerTask;

class DanmakuImageRetryTask extends TimerTask {
	final DanmakuImageManager manager;
	DanmakuImageRetryTask(DanmakuImageManager mgr) {
		this.manager = mgr;
	}
	@Override
	public void run() {
		new Thread(new HttpRequestTask(DanmakuImageManager.URL_DANMAKU_IMAGE_LIST, manager, null)).start();
	}
}
