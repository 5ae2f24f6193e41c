/*
 * Runs on the manager's retry timer and sends the emoji list request again on a new thread, with
 * the manager as callback, so another empty result can schedule a further retry.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import java.util.HashMap;
import java.util.TimerTask;

class EmojiListRetryTask extends TimerTask {
    final MagicEmojiManager manager;

    EmojiListRetryTask(MagicEmojiManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.i("MFLink-MagicEmojiMgr", "tracemagic retry to download remote magic emoji list, mRetryDownloadCounter:" + this.manager.retryCount);
        new Thread(new HttpRequestTask(Globals.emotionListUrl, this.manager, new HashMap<String, String>())).start();
    }
}
