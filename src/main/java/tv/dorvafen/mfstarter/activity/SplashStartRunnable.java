/*
 * Runnable that calls the splash activity's scheduleMainStart when it runs.
 */
package tv.dorvafen.mfstarter.activity;

class SplashStartRunnable implements Runnable {
    final SplashActivity splashActivity;

    SplashStartRunnable(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void run() {
        this.splashActivity.scheduleMainStart();
    }
}
