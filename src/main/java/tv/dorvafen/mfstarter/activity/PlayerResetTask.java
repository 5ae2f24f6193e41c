/*
 * Timer task that clears the player activity's exitPending flag when it fires.
 */
package tv.dorvafen.mfstarter.activity;

import java.util.TimerTask;

class PlayerResetTask extends TimerTask {
    final PlayerActivity playerActivity;

    PlayerResetTask(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void run() {
        this.playerActivity.exitPending = false;
    }
}
