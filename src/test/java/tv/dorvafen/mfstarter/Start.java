/*
 * Each round serves every queued start request, then sleeps 50 ms and idles 50 ms of looper time,
 * so the app's main-thread work keeps pace with real time. Services are kept by class name, so a
 * repeated start reaches the live instance through onStartCommand alone.
 */
package tv.dorvafen.mfstarter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import tv.dorvafen.mfstarter.activity.SplashActivity;

/**
 * Runs the app the way a TV does, with Robolectric as the TV (see README): the backend stand-in on this machine, the
 * Application from the manifest, the launcher activity, and each service and activity the app asks for, for
 * -Dseconds=N seconds (0: until stopped). The app's log goes to the terminal.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        // With ShadowLog.stream on System.out, every android.util.Log call, and so every Logger
        // call of the app, prints to the terminal.
        ShadowLog.stream = System.out;
        BackendServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication platform = shadowOf(app);
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // -Dseconds=30 ends the loop 30000 ms from now; 0, a negative value or no property gives
        // Long.MAX_VALUE, so only stopping the process ends it.
        long seconds = Long.getLong("seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        boolean danmakuAsked = false;
        while (System.currentTimeMillis() < end) {
            for (Intent intent; (intent = platform.getNextStartedService()) != null; ) {
                start(intent);
            }
            for (Intent intent; (intent = platform.getNextStartedActivity()) != null; ) {
                open(intent);
            }
            // danmakuAsked makes the broadcast go out once, on the first round after the service
            // reports it is running.
            if (!danmakuAsked && tv.dorvafen.mfstarter.service.MFStarterService.isRunning()) {
                // as the TV's launcher does: bring up the danmaku receiver that phones connect to
                app.sendBroadcast(new Intent("tv.dorvafen.mfstarter.action.START_DANMAKU"));
                danmakuAsked = true;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Exiting the JVM stops whatever threads are still running, so none of them keeps the
        // process alive.
        System.exit(0);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = services.get(name);
        if (running == null) {
            // The class named in the intent is loaded and created only once; later intents for it
            // skip onCreate.
            running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, running);
        }
        // withIntent hands onStartCommand the newest intent, always with flags 0 and start id 1.
        running.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        // An intent with no component names no class to build here, so it is only printed.
        if (intent.getComponent() == null) {
            System.out.println("the app asks the TV to open " + intent);
            return;
        }
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }
}
