/*
 * Timer task that, on each run, calls the service's updateComponents on the timer's background
 * thread.
 */
package tv.dorvafen.mfstarter.service;

import java.util.TimerTask;

class ServiceUpdateTask extends TimerTask {
    final MFStarterService service;

    ServiceUpdateTask(MFStarterService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.updateComponents();
    }

}
