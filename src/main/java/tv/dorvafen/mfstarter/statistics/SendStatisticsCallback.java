/*
 * After a statistics send, a success resets the reporter's in-memory statistics to an empty array
 * and deletes its statistics file. A failure leaves both in place, so the data remains.
 */
package tv.dorvafen.mfstarter.statistics;

import org.json.JSONArray;

import tv.dorvafen.mfstarter.utils.AppFileUtils;
import tv.dorvafen.mfstarter.utils.Logger;

class SendStatisticsCallback implements FeedbackReporter.ResultCallback {
    final FeedbackReporter reporter;

    SendStatisticsCallback(FeedbackReporter parent) {
        this.reporter = parent;
    }

    @Override
    public void onSent(boolean success) {
        Logger.d("MFLink-MFFeedback", "sendStatisticsToServer result:" + success);
        if (success) {
            reporter.statsData = new JSONArray();
            AppFileUtils.deleteFile(reporter.statsFile);
        }
    }
}
