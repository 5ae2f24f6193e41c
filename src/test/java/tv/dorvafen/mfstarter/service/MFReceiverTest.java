/*
 * Drives the receiver that a running MFStarterService registers, with one broadcast for each of
 * three actions: set the music volume from a fractional level, show the launcher alert, and
 * restart the link server. Results are read back from the platform. These are the AudioManager
 * stream volume, the activities that the shadow application queued, and log lines that count
 * starts of the link server. The order of steps is needed: the service must be started through
 * AppHarness before any broadcast, and the first link-server start must be seen before the restart
 * is sent.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.activity.AlertDialogActivity;

/** The actions that the running service registers its MFReceiver for each reach one receiver. */
@RunWith(RobolectricTestRunner.class)
public class MFReceiverTest {

    /** Moves the launcher alerts started so far into alerts. */
    private static boolean takeAlerts(ShadowApplication platform, List<Intent> alerts) {
        // The started-activity queue is drained until null, so activities of other classes are
        // consumed and dropped, not left for a later call.
        for (Intent next; (next = platform.getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(AlertDialogActivity.class.getName())) {
                alerts.add(next);
            }
        }
        // Returns true once alerts holds anything, whether it was added in this call or an earlier
        // one, because the list keeps its contents between calls.
        return !alerts.isEmpty();
    }

    private static long linkServerStarts() {
        // Starts are counted by their log message; ShadowLog holds every log of the test, so the
        // count only grows and can be compared with 1, then 2.
        return ShadowLog.getLogs().stream().filter(log -> "stop MFLinkServer before run JniLinkServer".equals(log.msg)).count();
    }

    @Test
    public void setVolumeCheckLauncherAndRestartEachReachTheServicesReceiver() throws Exception {
        Application app = AppHarness.startService().getApplication();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        app.sendBroadcast(new Intent("android.tv.dorvafen.mfstarter.action.SET_VOLUME").putExtra("level", "0.5"));
        shadowOf(Looper.getMainLooper()).idle();
        // The level is a fraction of the stream maximum: with a maximum of 15, 0.5f * 15 is 7.5,
        // which Math.round turns into 8.
        assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ShadowApplication platform = shadowOf(app);
        List<Intent> alerts = new ArrayList<Intent>();
        app.sendBroadcast(new Intent("android.tv.dorvafen.mfstarter.action.CHECK_LAUNCHER").putExtra("state", 0));
        AppHarness.waitFor("the launcher alert", 5000, () -> takeAlerts(platform, alerts));
        // After the first alert has arrived, a half-second pause and a second drain would catch a
        // duplicate alert, so the size check shows that one receiver handled the broadcast.
        Thread.sleep(500);
        takeAlerts(platform, alerts);
        assertEquals(1, alerts.size());
        assertEquals(0, alerts.get(0).getIntExtra("state", -1));

        // a restart while the service runs starts the link server again
        AppHarness.waitFor("the link server", 15000, () -> linkServerStarts() == 1);
        app.sendBroadcast(new Intent("android.tv.dorvafen.mfstarter.action.RESTART_LINKSERVER").putExtra("mode", 1));
        AppHarness.waitFor("the link server started again", 15000, () -> linkServerStarts() == 2);
    }
}
