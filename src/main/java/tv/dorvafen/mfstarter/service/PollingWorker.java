/*
 * Loop that every 5 seconds saves the manager's connected users when consumeDirty returns true,
 * until the manager's stopped flag is set.
 */
package tv.dorvafen.mfstarter.service;

class PollingWorker implements Runnable{
    final ConnectedUsersManager manager;

    PollingWorker(ConnectedUsersManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        while (!this.manager.stopped) {
            if (this.manager.consumeDirty()) {
                this.manager.saveConnectedUsers();
            }
            try {
                Thread.sleep(5000L);
            }
            catch (InterruptedException interruptedException) {
                // An interrupt does not end the loop; it keeps going until stopped is set.
                interruptedException.printStackTrace();
            }
        }
    }
}
