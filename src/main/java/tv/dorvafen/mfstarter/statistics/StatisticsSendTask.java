/*
 * Sends a statistics payload over TCP to one of the reporter's domains and tells the callback
 * whether a response came back. A port of 0 or an empty domain list ends the run without calling
 * the callback. The same happens on any exception, which is only logged.
 */
package tv.dorvafen.mfstarter.statistics;

import tv.dorvafen.mfstarter.tcp.TcpClient;
import tv.dorvafen.mfstarter.utils.Logger;

class StatisticsSendTask implements Runnable {
    final FeedbackReporter reporter;
    final String payload;
    final FeedbackReporter.ResultCallback callback;

    StatisticsSendTask(FeedbackReporter parent, String statistics, FeedbackReporter.ResultCallback callback) {
        this.reporter = parent;
        this.payload = statistics;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            if (reporter.mPort == 0) {
                Logger.i("MFLink-MFFeedback", "send statistics to server failed, no port");
                return;
            }
            if (reporter.domains.size() == 0) {
                Logger.i("MFLink-MFFeedback", "send statistics to server failed, no domains");
                return;
            }
            String domain = reporter.domains.get(0);
            // 随机选择一个上报域名
            if (Math.random() >= 0.5 && reporter.domains.size() > 1) {
                domain = reporter.domains.get(1);
            }
            Logger.d("MFLink-MFFeedback", "send stat to " + domain +  ":" + reporter.mPort);
            String resp = TcpClient.sendRequest(payload, domain, reporter.mPort);
            if (callback != null) {
                // Any non-null response counts as success, even an empty one.
                if (resp != null) {
                    callback.onSent(true);
                } else {
                    callback.onSent(false);
                }
            }
        } catch (Exception e) {
            Logger.i("MFLink-MFFeedback", "send statistics to server failed with exception: " + e.getLocalizedMessage());
        }
    }
}
