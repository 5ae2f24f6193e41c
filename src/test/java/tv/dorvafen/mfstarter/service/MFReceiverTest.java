package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.activity.AlertDialogActivity;

@RunWith(RobolectricTestRunner.class)
public class MFReceiverTest {
    private Application app;
    private ShadowApplication platform;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        platform = shadowOf(app);
        platform.clearStartedServices();
    }

    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return platform.getNextStartedService();
    }

    @Test
    public void manifestActionsStartTheServiceThatIsNotRunning() {
        assertEquals(MFStarterService.class.getName(),
                broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent().getClassName());
        assertNotNull(broadcast(new Intent("com.tpv.intent.action.DANDAN_TV")));
        assertTrue(broadcast(new Intent("tv.dorvafen.mfstarter.action.START_DANMAKU")).getBooleanExtra("startFlintDanmaku", false));
        assertNotNull(broadcast(new Intent("android.tv.dorvafen.mfstarter.action.RESTART_LINKSERVER").putExtra("mode", 1)));
    }

    @Test
    public void setVolumeScalesTheLevelToTheMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        broadcast(new Intent("android.tv.dorvafen.mfstarter.action.SET_VOLUME").putExtra("level", "0.5"));
        assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void checkLauncherAsksToDownloadAMissingLauncher() throws Exception {
        broadcast(new Intent("android.tv.dorvafen.mfstarter.action.CHECK_LAUNCHER").putExtra("state", 0));
        AppHarness.waitFor("the launcher alert", 5000, () -> {
            Intent next = platform.peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(AlertDialogActivity.class.getName())
                    && next.getIntExtra("state", -1) == 0;
        });
    }
}
