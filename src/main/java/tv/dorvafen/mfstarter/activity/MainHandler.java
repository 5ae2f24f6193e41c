/*
 * Dispatches MainActivity's messages on the handler's thread. Code 0 refreshes the status and 1
 * toggles MFStarterService; 2, 3 and 4 trigger banner setup, banner fetching and the bind dialog.
 * Case 1 ends by queuing a code-0 refresh, which ties the toggle back to the status display.
 */
package tv.dorvafen.mfstarter.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFStarterService;

class MainHandler extends Handler {
    final MainActivity mainActivity;

    MainHandler(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Pending code-0 messages are dropped first, so refresh requests queued in the
                // meantime collapse into this one call.
                removeMessages(0);
                this.mainActivity.refreshStatus();
                return;
            case 1:
                // Extra info is cleared before the service is stopped or started.
                Globals.setExtraInfo(null);
                Context context = this.mainActivity.getApplicationContext();
                Intent intentService = new Intent(context, MFStarterService.class);
                // The service is stopped if it is running and started otherwise. A refresh follows
                // after 1000 ms, but only while the activity still has a handler.
                if (MFStarterService.isRunning()) {
                    context.stopService(intentService);
                } else {
                    context.startService(intentService);
                }
                if (this.mainActivity.mHandler != null) {
                    this.mainActivity.mHandler.sendEmptyMessageDelayed(0, 1000);
                    return;
                }
                return;
            case 2:
                this.mainActivity.setupBanner();
                return;
            case 3:
                this.mainActivity.fetchBanners();
                return;
            case 4:
                // A null payload is ignored. Any other payload must be a String, or the cast
                // throws ClassCastException.
                if (msg.obj != null) {
                    this.mainActivity.showBindDialog((String) msg.obj);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
