/*
 * Reports the outcome of an on/off statistics send. A failure hands the reporter's savedOnOffStat
 * to saveStatistics, while a success is only logged.
 */
package tv.dorvafen.mfstarter.statistics;

import tv.dorvafen.mfstarter.utils.Logger;

class OnOffStatisticsCallback implements FeedbackReporter.ResultCallback{
    final FeedbackReporter reporter;

    OnOffStatisticsCallback(FeedbackReporter parent) {
        this.reporter = parent;
    }

    @Override
    public void onSent(boolean success) {
        Logger.d("MFLink-MFFeedback", "sendOnOffStatistics result:" + success);
        if (!success) {
            // 发送不成功则保存统计
            reporter.saveStatistics(reporter.savedOnOffStat);
        }
    }
}
