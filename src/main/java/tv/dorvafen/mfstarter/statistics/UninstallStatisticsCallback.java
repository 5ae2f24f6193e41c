/*
 * Only logs whether the uninstall statistics send succeeded. Unlike the on/off callback, it saves
 * nothing on failure.
 */
package tv.dorvafen.mfstarter.statistics;

import tv.dorvafen.mfstarter.utils.Logger;

class UninstallStatisticsCallback implements FeedbackReporter.ResultCallback {

    final FeedbackReporter reporter;

    UninstallStatisticsCallback(FeedbackReporter parent) {
        this.reporter = parent;
    }

    @Override
    public void onSent(boolean success) {
        Logger.d("MFLink-MFFeedback", "send uninstall statistics to server result:" + success);
    }
}
