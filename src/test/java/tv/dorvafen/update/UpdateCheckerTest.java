package tv.dorvafen.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.service.MFStarterService;

/** The service's update check downloads a newer APK to files/ and offers to install it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void aNewerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        BackendServer backend = AppHarness.backend();
        backend.serve("update.service-a.example/update.php", "{\"rtCode\":1,\"versionCode\":2,\"updateNoOpenApp\":true,"
                + "\"url\":\"http://update.service-a.example/files/MFStarter.apk\"}");
        MFStarterService service = AppHarness.startService();
        File apk = new File(service.getFilesDir(), "MFStarter.apk");
        File served = new File(System.getProperty("backend.data"), "update.service-a.example/files/MFStarter.apk");
        AppHarness.waitFor("the downloaded APK", 20000, () -> apk.length() == served.length());
        assertFalse(new File(service.getCacheDir(), "MFStarter_auto.apk").exists());

        Method installUpdate = MFStarterService.class.getDeclaredMethod("installUpdate");
        installUpdate.setAccessible(true);
        installUpdate.invoke(service);
        AppHarness.waitFor("the install prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
    }
}
