/*
 * Starts MFStarterService and waits until the update check has left MFStarter.apk in the files
 * folder with the same length as the APK that BackendServer serves. BackendServer offers that APK
 * when its version is newer than the one asked with. The test then sets up MainActivity and
 * presses the positive button of the latest dialog. Finally it searches the started activities for
 * the VIEW intent that points at the downloaded file.
 */
package tv.dorvafen.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.activity.MainActivity;
import tv.dorvafen.mfstarter.service.MFStarterService;

/** The service's update check downloads the newer APK that the update server offers; the main screen offers to install it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        MFStarterService service = AppHarness.startService();
        File apk = new File(service.getFilesDir(), "MFStarter.apk");
        File served = new File(System.getProperty("backend.data"), "update.service-a.example/files/MFStarter.apk");
        // Equal length is taken as the sign the download is complete; the served file is found
        // under the folder that -Dbackend.data names.
        AppHarness.waitFor("the downloaded APK", 20000, () -> apk.length() == served.length());
        // Once the APK is in place, the temporary download in the cache must be gone.
        assertFalse(new File(service.getCacheDir(), "MFStarter_auto.apk").exists());

        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install;
        // Other activities may be queued first; the loop skips them until it finds a VIEW intent
        // or null, and a null makes the last assertion fail.
        do {
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals(apk.getPath(), install.getData().getPath());
    }
}
