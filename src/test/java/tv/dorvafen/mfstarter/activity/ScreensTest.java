/*
 * Robolectric tests drive each screen activity through its lifecycle and check what it shows or
 * starts. The splash test checks the packaged image, lets the main looper's clock run until
 * MainActivity is started, and then checks that a file named splash_bg_image in the files
 * directory replaces the packaged drawable. The player test sends remote key events to the video
 * view and reads both its shadow state and the static volume bridge. The web, transparent and
 * alert tests read the shadows of their views and dialogs, or the next started activity. All tests
 * share application-wide shadow state, such as the queue of started activities and the latest
 * alert dialog.
 */
package tv.dorvafen.mfstarter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Reads from the application's queue, not from one activity's queue, so it also sees intents
     * that a dialog starts. Each call removes one intent, and it returns null once the queue is
     * empty.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void splashShowsItsImageThenStartsMain() throws Exception {
        // The backend is brought up before the splash is built; the returned server is not kept,
        // so only the call's side effect matters.
        AppHarness.backend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = (ImageView) splash.findViewById(R.id.splash_bg_image);
        // getCreatedFromResId is nonzero only for a drawable built from a resource, which shows
        // the image came from the APK and not from a file.
        assertEquals(R.drawable.splash_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Advances the main looper's clock by three seconds so that the splash's delayed step
        // runs. The next assertion passes only if that delay is no longer than three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Copies an image from the directory named by the backend.data system property into the
        // files directory under the name splash_bg_image. readAllBytes throws if the source is
        // missing, which fails the test.
        File downloaded = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash_bg_image");
        try (FileOutputStream out = new FileOutputStream(downloaded)) {
            out.write(java.nio.file.Files.readAllBytes(new File(System.getProperty("backend.data"),
                    "cdn.media-vendor.example/splash/1.png").toPath()));
        }
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only shows that the second splash no longer takes its drawable from the packaged
        // resource; the file's pixels are never compared.
        assertNotEquals(R.drawable.splash_bg, shadowOf(((ImageView) again.findViewById(R.id.splash_bg_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void thePlayerPlaysItsUrlAndAnswersTheRemote() throws Exception {
        String url = "http://cdn.media-vendor.example/video/2.mp4";
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent().putExtra("videourl", url)).setup().get();
        // videoView and the static videoBridge are read directly, so they must stay visible to
        // this package.
        ShadowVideoView video = shadowOf(player.videoView);
        // The player sets its path asynchronously, so the test polls for up to five seconds
        // instead of asserting right after setup.
        AppHarness.waitFor("the video", 5000, () -> url.equals(video.getVideoPath()));
        // The test sets playing and starts the video itself, so the OK press meets a playing video
        // and is expected to pause it.
        player.playing = true;
        player.videoView.start();
        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHarness.waitFor("paused by OK", 5000, () -> video.getCurrentVideoState() == ShadowVideoView.PAUSE);

        // The volume is read from a static bridge, so its value carries over between player
        // instances in one run.
        double volume = PlayerActivity.videoBridge.getVolume();
        // A lone down, then three seconds of looper time, then a full down-up press. The test
        // needs only some rise in volume within five seconds, not a set step.
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        AppHarness.waitFor("a louder player", 5000, () -> PlayerActivity.videoBridge.getVolume() > volume);

        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // remoteControlling going back to false after the right key is released is taken as the
        // sign that the seek has been applied.
        AppHarness.waitFor("the seek applied after the key is let go", 5000, () -> !player.remoteControlling);

        // The first back press only shows the exit_note toast and keeps the activity; the second
        // press finishes it.
        player.onBackPressed();
        assertEquals(player.getString(R.string.exit_note), ShadowToast.getTextOfLatestToast());
        assertTrue(!player.isFinishing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    /**
     * Sends a down and then an up event, one complete click as a remote sends it; handlers that
     * act on release need both.
     */
    private static void press(PlayerActivity player, int key) {
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        player.videoView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test
    public void webScreensLoadTheUrlOfTheirIntent() throws Exception {
        String page = "http://app.vendor.example/receiver.html";
        Activity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().setData(Uri.parse(page))).setup().get();
        assertEquals(page, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // CrossWalkActivity loads its page only after the main looper idles, unlike
        // WebViewActivity, so the idle must come before its URL is read.
        CrossWalkActivity crossWalk = Robolectric.buildActivity(CrossWalkActivity.class, new Intent().setData(Uri.parse(page))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf((WebView) crossWalk.findViewById(R.id.crosswalk_view)).getLastLoadedUrl());
    }

    @Test
    public void theTransparentScreenOpensWithItsLogo() {
        TransparentActivity transparent = Robolectric.buildActivity(TransparentActivity.class).setup().get();
        assertEquals(R.drawable.qr, shadowOf(((ImageView) transparent.findViewById(R.id.logo_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theAlertShowsEachStateAndItsYesStartsTheInstall() throws Exception {
        // No service is started in this test, so Globals is given the application context directly
        // before any dialog activity is built.
        tv.dorvafen.mfstarter.service.Globals.setContext(RuntimeEnvironment.getApplication());
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MFLinkLauncher.apk");
        // Only the path of this three-byte file is checked: the install intent must point at it,
        // and its contents are never read here.
        java.nio.file.Files.write(apk.toPath(), new byte[] {1, 2, 3});
        // The index is the state passed in the intent, so state 0 expects not_downloaded, 1
        // expects not_installed and 2 expects need_install.
        String[] messages = {"not_downloaded", "not_installed", "need_install"};
        for (int state = 0; state < 3; state++) {
            Robolectric.buildActivity(AlertDialogActivity.class, new Intent().putExtra("state", state)
                    .putExtra("apkPath", apk.getPath()).putExtra("apkName", "MFLinkLauncher")).setup();
            // The expected text is looked up by resource name through getIdentifier, so renaming a
            // string resource breaks the mapping.
            String expected = RuntimeEnvironment.getApplication().getString(
                    RuntimeEnvironment.getApplication().getResources().getIdentifier(messages[state], "string", "tv.dorvafen.mfstarter"));
            assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Only the last dialog, for state 2, is clicked. Its positive button must start an
        // ACTION_VIEW intent whose data path is the APK file; the idle lets any click work posted
        // to the looper run first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk.getPath(), install.getData().getPath());
    }
}
