/*
 * Drives one on-screen interaction on its own thread. It loads the item's opening GIFs, then every
 * two seconds pushes the latest support rate to the service until the interaction finishes, times
 * out or is stopped. Other threads feed state in through updateState and end the worker through
 * requestStop; each poll first copies the finished flag and the rate together under the object
 * lock. The service is held through a weak reference, and the loop ends once it has been
 * collected.
 */
package tv.dorvafen.mfstarter.service;

import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;

public class InteractionWorker implements Runnable {
    private int slot;
    private int layerId;
    private int interactionId;
    private boolean tmpFinished;
    private boolean finished;
    private float homeSupportRate;
    private float tmpHomeSupportRate;
    private WeakReference<FloatingService> serviceRef;
    private int scaleX;
    private int scaleY;
    private long startTime;
    private InteractionManager manager;
    private int mCount;
    /**
     * Volatile so the loop sees requestStop and callers see isStopped without locking; stopped is
     * set on every exit from run.
     */
    private volatile boolean stopRequested;
    private volatile boolean stopped;

    public InteractionWorker(FloatingService service, int layerId, int interactionId, int slot, long startTime) {
        this.serviceRef = new WeakReference<>(service);
        this.layerId = layerId;
        this.interactionId = interactionId;

        this.slot = slot;

        tmpFinished = false;
        finished = false;
        tmpHomeSupportRate = 0.5f;
        homeSupportRate = 0.5f;
        scaleX = 1;
        scaleY = 1;

        this.startTime = startTime;

        manager = InteractionManager.getInstance(service);
        // Number of extra finished polls before the final GIF is shown; see updateFrame.
        mCount = 2;
        stopRequested = false;
        stopped = false;
    }

    /**
     * Returns the GIF positioned at frameIndex, or null when the file cannot be read or decoding
     * runs out of memory.
     */
    private GifDrawable loadGif(String gifPath, int frameIndex) {
        GifDrawable drawable = null;
        try {
            drawable = new GifDrawable(gifPath);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        if (drawable != null) {
            drawable.seekToFrame(frameIndex);
            return drawable;
        }

        return null;
    }

    /**
     * Copies finished and homeSupportRate as one matching pair, since updateState writes both
     * under the same lock.
     */
    private synchronized void syncTmpState() {
        tmpFinished = finished;
        tmpHomeSupportRate = homeSupportRate;
    }

    /**
     * Fails when the item is unknown or its files are missing, when the service is gone, or when
     * either opening GIF cannot be loaded. In that last case the one that did load is recycled so
     * its memory is released.
     */
    private boolean loadInteraction() {
        InteractionItem item = manager.findInteraction(interactionId);
        if (item == null) {
            return false;
        }

        FloatingService service = serviceRef.get();
        if (service == null) {
            return false;
        }

        String leftGifPath = item.getLeftGifPath();
        String rightGifPath = item.getRightGifPath();

        GifDrawable leftGif = loadGif(leftGifPath, 0);
        GifDrawable rightGif = loadGif(rightGifPath, 0);
        if (leftGif == null || rightGif == null) {
            if (leftGif != null) {
                leftGif.recycle();
            }

            if (rightGif != null) {
                rightGif.recycle();
            }

            return false;
        }

        service.sendGifShow(leftGif);
        service.sendGifHide(rightGif);
        service.onInteractionEnd();
        return true;
    }

    /**
     * Returns true when the worker should end. Once finished is seen, mCount counts down 2, 1, 0,
     * -1: the rate is still sent on two polls, and the final GIF is chosen on the third, about
     * four seconds later. A rate above 0.5 picks final_left, below 0.5 picks final_right, and
     * exactly 0.5 picks final_even; the chosen GIF may be null if it fails to load.
     */
    private boolean updateFrame() {
        syncTmpState();
        Log.i("InteractionThread", "mTmpFinished: " + tmpFinished + " mTmpHomeSupportRate: " + tmpHomeSupportRate);
        FloatingService service = serviceRef.get();
        if (service == null) {
            return true;
        }

        if (tmpFinished) {
            mCount--;
            if (mCount < 0) {
                InteractionItem item = manager.findInteraction(interactionId);
                if (item == null) {
                    service.sendGifRemove(null);
                    return true;
                }

                String gifPath;
                if (tmpHomeSupportRate > 0.5f) {
                    gifPath = item.getFinalLeftGifPath();
                } else if (tmpHomeSupportRate < 0.5f) {
                    gifPath = item.getFinalRightGifPath();
                } else {
                    gifPath = item.getFinalEvenGifPath();
                }

                GifDrawable gif = loadGif(gifPath, 0);
                service.sendGifRemove(gif);
                return true;
            }
        }

        service.sendHomeSupportRate(tmpHomeSupportRate);
        return false;
    }

    public synchronized void updateState(boolean isFinished, float homeSupportRate) {
        Log.i("InteractionThread", "updateInteractionState, finished:" + isFinished + " homeSupportRate:" + homeSupportRate);
        this.finished = isFinished;
        this.homeSupportRate = homeSupportRate;
    }

    public int getInteractionId() {
        return interactionId;
    }

    public int getSlot() {
        return slot;
    }

    public void requestStop() {
        stopRequested = true;
    }

    public int getLayerId() {
        return layerId;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        if (!loadInteraction()) {
            Log.i("InteractionThread", "load interaction failed");
            stopped = true;
            return;
        }

        while (true) {
            // A startTime of zero or less turns off the 30-second limit. A stop request is only
            // noticed between two-second sleeps, so it can take up to two seconds to act.
            long now = System.currentTimeMillis();
            // stop on request or 30 seconds after the start time
            if (stopRequested || (startTime > 0 && now > startTime + 30000)) {
                FloatingService service = serviceRef.get();
                if (service != null) {
                    service.sendGifRemove(null);
                }
                stopped = true;
                return;
            }

            if (updateFrame()) {
                stopped = true;
                break;
            }

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt does not end the worker; only requestStop, the time limit or
                // updateFrame do.
                e.printStackTrace();
            }
        }
    }
}
