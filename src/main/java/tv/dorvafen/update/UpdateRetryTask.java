/*
 * Timer callback that clears the busy flag, then runs checkUpdate again on the UpdateTask's
 * checker.
 */
package tv.dorvafen.update;

import java.util.TimerTask;

class UpdateRetryTask extends TimerTask {
    final UpdateTask owner;

    UpdateRetryTask(UpdateTask o) { owner = o; }

    @Override
    public void run() {
        UpdateChecker.updateInProgress = 0;
        owner.owner.checkUpdate();
    }
}
