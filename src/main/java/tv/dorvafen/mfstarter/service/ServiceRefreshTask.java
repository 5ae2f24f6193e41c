/*
 * Timer task that, on each run, calls the service's downloadKeysAndResources on the timer's own
 * thread.
 */
package tv.dorvafen.mfstarter.service;

import java.util.TimerTask;

class ServiceRefreshTask extends TimerTask {
    final MFStarterService service;

    ServiceRefreshTask(MFStarterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.downloadKeysAndResources();
    }
}
