/*
 * Shared test steps: start the backend, create MFStarterService from the start intent the app
 * queued, build MFLink bus requests and channel frames, and poll conditions while turning the main
 * looper. Work the app posts to the main thread only runs when the looper is idled, so every wait
 * goes through waitFor or a loop like it.
 */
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

    /**
     * Set by the first startService and never cleared here, which is what makes later calls return
     * this instance.
     */
    private static MFStarterService service;

    /**
     * Creates the MFStarterService that MFStarterApplication asked the platform to start, with its intent. The app
     * starts it once per process, so later tests of the same class get the same service, in its first context.
     */
    public static MFStarterService startService() throws Exception {
        if (service != null) {
            return service;
        }
        backend();
        // getNextStartedService pops the oldest queued start, so nothing may consume it first; a
        // null intent fails the test before getComponent is called, as does an intent for another
        // class.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !intent.getComponent().getClassName().equals(MFStarterService.class.getName())) {
            fail("the app asked for no MFStarterService: " + intent);
        }
        // create and then startCommand(0, 1) run onCreate and onStartCommand with no flags and
        // start id 1.
        service = Robolectric.buildService(MFStarterService.class, intent).create().startCommand(0, 1).get();
        return service;
    }

    /** A bus request as a phone sends it: the command in extras.type, its id in uuid. */
    public static String request(String cmd, String receiverAppKey, String extrasJson) throws Exception {
        // request("play", "~mflinkplayer", "{\"requestId\":15}") yields extras
        // {"requestId":15,"type":"play"} and uuid req-play.
        org.json.JSONObject extras = new org.json.JSONObject(extrasJson).put("type", cmd);
        return new org.json.JSONObject().put("versionCode", 40).put("type", "mflinkprotocol").put("uuid", "req-" + cmd)
                .put("sender", new org.json.JSONObject().put("id", "phone-1").put("name", "Phone One").put("appKey", "app-1"))
                .put("receiver", new org.json.JSONObject().put("appKey", receiverAppKey)).put("extras", extras).toString();
    }

    /** The channel-server frame that carries payload in namespace. */
    public static String frame(String namespace, String payload) throws Exception {
        return new org.json.JSONObject().put("namespace", namespace).put("payload", payload).toString();
    }

    /** Runs the main looper, its clock keeping up with the real one, until done answers true; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each round idles 50 ms of looper time and then sleeps 50 ms, so background threads
            // get real time to work between checks.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
