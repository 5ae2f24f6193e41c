/*
 * Runnable that calls the splash activity's fetchSplashImage when it runs.
 */
package tv.dorvafen.mfstarter.activity;

class SplashFinishRunnable implements Runnable {
    final SplashActivity splashActivity;

    SplashFinishRunnable(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void run() {
        this.splashActivity.fetchSplashImage();
    }
}
