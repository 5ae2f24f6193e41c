/*
 * Robolectric tests of MainActivity: the service-state label and start button, the banner with a
 * QR code that follows its page, the repeated requests for an empty banner list, and the dialog a
 * bind command raises. launch resets Globals fields and the started-service queue before building
 * the activity, so each test begins from the same state whatever earlier tests left.
 */
package tv.dorvafen.mfstarter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.finddreams.bannerview.ViewFlow;

import backend.BackendServer;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.service.BindUserManager;
import tv.dorvafen.mfstarter.service.Globals;
import tv.dorvafen.mfstarter.service.MFLinkCmdHandler;
import tv.dorvafen.mfstarter.service.MFStarterService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @org.junit.Before
    public void setUp() throws Exception {
        // Drops responses replaced through serve by earlier tests, such as the empty banner list
        // below.
        AppHarness.backend().clearOverrides();
    }

    private MainActivity launch() throws Exception {
        // Both statics are set before the activity is built, so they hold known values when it is
        // created.
        Globals.pingCount = 1;
        Globals.pendingUrl = "http://app-1.service-a.example/bind";
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsTheServiceStateAndItsButtonStartsIt() throws Exception {
        MainActivity main = launch();
        assertEquals(main.getString(R.string.service_stopped), ((android.widget.TextView) main.findViewById(R.id.main_status)).getText().toString());
        Button button = (Button) main.findViewById(R.id.main_service_button);
        assertEquals(main.getString(R.string.start_service), button.getText().toString());
        // The activity requests the service by itself; popping that request here leaves the
        // click's request as the next one checked below.
        AppHarness.waitFor("the start request", 5000, () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return next != null && next.getComponent().getClassName().equals(MFStarterService.class.getName());
        });
        button.performClick();
        // The button is disabled as soon as the click returns, before the main looper runs.
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MFStarterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theBannerShowsTheListedImagesAndTheQrCodeFollowsThePage() throws Exception {
        MainActivity main = launch();
        ViewFlow banner = (ViewFlow) main.findViewById(R.id.main_banner);
        // The wait ends once the banner holds one child view and bannerImageUrls lists two images.
        AppHarness.waitFor("the banner", 10000, () -> banner.getChildCount() == 1 && main.bannerImageUrls.size() == 2);
        assertEquals(View.VISIBLE, main.qrCodeImage.getVisibility());
        assertNotNull(main.qrCodeImage.getDrawable());
        // With two images, one step shows the second page, where the QR code is gone, and a second
        // step returns to the first, where it is back.
        banner.showNext();
        assertEquals(View.GONE, main.qrCodeImage.getVisibility());
        banner.showNext();
        assertEquals(View.VISIBLE, main.qrCodeImage.getVisibility());
    }

    @Test
    public void anEmptyBannerListIsAskedForAgainWhileTheBudgetLasts() throws Exception {
        BackendServer backend = AppHarness.backend();
        backend.serve("app-1.service-a.example/banner/1.0/banner.php", "");
        MainActivity main = launch();
        AppHarness.waitFor("the retries to run out", 20000, () -> {
            // Each poll also moves looper time on by 10 s, so retry delays pass without real
            // waiting, until pageLimit reaches 0.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
            return main.pageLimit == 0;
        });
        Thread.sleep(500);
        // Another 20 s of looper time, with real sleeps for requests in flight, gives any extra
        // request its chance, so a total of 4 shows the asking has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
        Thread.sleep(500);
        assertEquals(4, backend.requests.stream().filter(r -> r.contains("banner.php")).count());
    }

    @Test
    public void aBindCommandAsksTheViewer() throws Exception {
        MainActivity main = launch();
        // The callback is null, so only the dialog the command raises on MainActivity is checked.
        MFLinkCmdHandler.getInstance().handleCommand(new JSONObject().put("cmd", "bind").put("id", "phone-7").toString(), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The message names the asking id, and the positive button binds it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("phone-7"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BindUserManager.getInstance().isUserBind("phone-7"));

        MFLinkCmdHandler.getInstance().handleCommand(new JSONObject().put("cmd", "bind").put("id", "phone-8").toString(), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button must leave phone-8 unbound.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BindUserManager.getInstance().isUserBind("phone-8"));
    }
}
