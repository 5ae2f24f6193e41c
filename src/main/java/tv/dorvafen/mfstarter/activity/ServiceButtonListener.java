/*
 * Click handler for MainActivity's button. It disables MainActivity's extraView and posts message
 * 1 to mHandler, which then does the work for message 1.
 */
package tv.dorvafen.mfstarter.activity;

import android.view.View;

class ServiceButtonListener implements View.OnClickListener {
    final MainActivity mainActivity;

    ServiceButtonListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        // Disabling the view and dropping queued message 1 stop repeat clicks from toggling the
        // service twice.
        this.mainActivity.extraView.setEnabled(false);
        this.mainActivity.mHandler.removeMessages(1);
        this.mainActivity.mHandler.sendEmptyMessage(1);
    }
}
