package tv.dorvafen.mfstarter;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import tv.dorvafen.mfstarter.service.MFStarterService;

/** What the tests do as the TV's platform: start the backend stand-in and the services the app asks for. */
public final class AppHarness {

    private AppHarness() {
    }

    public static BackendServer backend() throws Exception {
        return BackendServer.start();
    }

    /** Creates the MFStarterService that MFStarterApplication asked the platform to start, with its intent. */
    public static MFStarterService startService() throws Exception {
        backend();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(MFStarterService.class.getName())) {
            fail("the app asked for no MFStarterService: " + intent);
        }
        return Robolectric.buildService(MFStarterService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the main looper until done answers true; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
