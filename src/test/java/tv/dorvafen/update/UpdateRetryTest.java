/*
 * Drives UpdateChecker directly against BackendServer. With a version code equal to the served
 * one, the check answers no update and the files folder is left as it was. With an update URL that
 * has no file behind it, the check is repeated at least once and no APK is written.
 */
package tv.dorvafen.update;

import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.service.Globals;

@RunWith(RobolectricTestRunner.class)
public class UpdateRetryTest {

    private static long checks(BackendServer backend) {
        return backend.requests.stream().filter(r -> r.contains("update.service-a.example/update.php")).count();
    }

    @Test
    public void noUpdateLeavesFilesAloneAndAFailedCheckIsRetried() throws Exception {
        BackendServer backend = AppHarness.backend();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String[] before = files.list();
        UpdateChecker checker = UpdateChecker.getInstance();
        checker.setContext(RuntimeEnvironment.getApplication());
        checker.setTmpApkPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "MFStarter_auto.apk").getPath());
        checker.setDestApkPath(new File(files, "MFStarter.apk").getPath());
        // BackendServer answers rtCode 0 when the served version is not above the vercode asked
        // with, as with 2 against 2.
        checker.setVersionCode(2); // the version that the update server serves
        Globals.updateUrl = "http://update.service-a.example/update.php?";
        checker.checkUpdate();
        // updateInProgress back at 0 marks the check as done; the 300 ms pause after it gives a
        // late file write time to appear before the listing is compared.
        AppHarness.waitFor("the check", 5000, () -> checks(backend) == 1 && UpdateChecker.updateInProgress == 0);
        Thread.sleep(300);
        org.junit.Assert.assertArrayEquals(before, files.list());

        // BackendServer has no file for missing.php and no special case for it, so it answers 404
        // and the check fails.
        Globals.updateUrl = "http://update.service-a.example/missing.php?";
        checker.checkUpdate();
        // Two requests to missing.php show a retry after the failure; the 15000 ms limit bounds
        // how long the retry may take.
        AppHarness.waitFor("a retry after the failed check", 15000, () -> backend.requests.stream()
                .filter(r -> r.contains("missing.php")).count() >= 2);
        assertFalse(new File(files, "MFStarter.apk").exists());
    }
}
