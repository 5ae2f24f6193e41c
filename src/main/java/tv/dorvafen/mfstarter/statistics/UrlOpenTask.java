/*
 * A Runnable that issues a plain HTTP GET to the given URL through HttpRequestTask.httpGet, so the
 * request can run off the caller's thread. Any response is ignored.
 */
package tv.dorvafen.mfstarter.statistics;

import tv.dorvafen.mfstarter.service.HttpRequestTask;

class UrlOpenTask implements Runnable {
    final FeedbackReporter reporter;
    final String url;

    UrlOpenTask(FeedbackReporter parent, String originUrl) {
        this.reporter = parent;
        this.url = originUrl;
    }

    @Override
    public void run() {
        HttpRequestTask.httpGet(url);
    }
}
