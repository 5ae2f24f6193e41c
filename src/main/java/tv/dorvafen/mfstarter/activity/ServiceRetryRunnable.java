/*
 * Runnable that starts MFStarterService if it is not running. Then, only while MainActivity has a
 * handler, it queues a status refresh and requests the banner list.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.Context;
import android.content.Intent;

import tv.dorvafen.mfstarter.service.MFStarterService;

class ServiceRetryRunnable implements Runnable {
    final MainActivity mainActivity;

    ServiceRetryRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        Context context = this.mainActivity.getApplicationContext();
        Intent intent = new Intent(context, MFStarterService.class);
        if (!MFStarterService.isRunning()) {
            context.startService(intent);
        }
        if (this.mainActivity.mHandler != null) {
            this.mainActivity.mHandler.sendEmptyMessage(0);
            int result = this.mainActivity.requestBannerList();
            // A result of 0 queues banner setup. A result of -1 posts message 3 after 10 seconds
            // and spends one unit of pageLimit, so no retry is queued once pageLimit reaches 0.
            // Any other result queues nothing.
            if (result == 0) {
                this.mainActivity.mHandler.sendEmptyMessage(2);
            } else if (result == -1 && this.mainActivity.pageLimit > 0) {
                this.mainActivity.pageLimit--;
                this.mainActivity.mHandler.sendEmptyMessageDelayed(3, 10000);
            }
        }
    }
}
