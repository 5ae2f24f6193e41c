/*
 * Checks that MFStarterService gets started from two paths: the repeating alarm that is already
 * scheduled once the Robolectric application exists, and broadcasts of the boot-completed action
 * and the vendor action. The test fires the alarm's PendingIntent itself and sends each broadcast.
 * After each one it idles the main looper so the receiver runs. It then reads the shadow
 * application's queue of started services to see which service was started and with what extras.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

/** The alarm that MFStarterApplication sets once per process, and the manifest's actions, start the service. */
@RunWith(RobolectricTestRunner.class)
public class MFReceiverAlarmTest {

    @Test
    public void theAlarmAndTheManifestsActionsStartTheServiceThatIsNotRunning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication platform = shadowOf(app);
        // Starts made while the application was set up are cleared, so getNextStartedService
        // returns only the starts this test causes.
        platform.clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The first scheduled alarm is taken as the application's alarm; if none was set, this is
        // null and the next line fails.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(10000, alarm.getIntervalMs());
        // send only posts the broadcast; idling the main looper delivers it, so the
        // started-service queue can be read afterwards.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(platform.getNextStartedService().getBooleanExtra("startFloatingService", false));

        // Each action must queue its own start of MFStarterService; the action is the assertion
        // message, so a failure names it.
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.tpv.intent.action.DANDAN_TV"}) {
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(action, MFStarterService.class.getName(), platform.getNextStartedService().getComponent().getClassName());
        }
    }
}
