/*
 * Runnable that calls the player activity's onReady when it runs.
 */
package tv.dorvafen.mfstarter.activity;

class PlayerRestartRunnable implements Runnable {
    final PlayerActivity playerActivity;

    PlayerRestartRunnable(PlayerActivity playerActivity) {
        this.playerActivity = playerActivity;
    }

    @Override
    public void run() {
        this.playerActivity.onReady();
    }
}
