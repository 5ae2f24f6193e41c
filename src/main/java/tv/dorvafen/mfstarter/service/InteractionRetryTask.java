/*
 * Timer task that starts a fresh request for Globals.interactUrl on a new thread, with the given
 * InteractionManager as the result callback.
 */
package tv.dorvafen.mfstarter.service;

import java.util.HashMap;
import java.util.TimerTask;

class InteractionRetryTask extends TimerTask {
    final InteractionManager im;

    InteractionRetryTask(InteractionManager im) {
        this.im = im;
    }

    @Override
    public void run() {
        HashMap<String, String> map = new HashMap<>();
        new Thread(new HttpRequestTask(Globals.interactUrl, im, map)).start();
    }
}
