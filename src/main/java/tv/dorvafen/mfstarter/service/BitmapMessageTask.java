/*
 * Timer task that sends the holder's bitmap to the service's handler as a message with what set to
 * 25.
 */
package tv.dorvafen.mfstarter.service;

import android.os.Message;

import java.util.TimerTask;

class BitmapMessageTask extends TimerTask {
    final MFStarterService.NotificationTask holder;

    BitmapMessageTask(MFStarterService.NotificationTask holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = 25;
        message.obj = this.holder.bitmap;
        this.holder.service.mHandler.sendMessage(message);
    }
}
