/*
 * Sends numbered Messages to MFStarterService.mHandler and checks what each code does. Code 1
 * starts FloatingService for a chat room unless danmakuDisabled is set. A run of codes becomes
 * broadcasts to the transparent app's actions. The remaining codes show toasts, alert dialogs or
 * the notification layout, or create the voice engine. Every send idles the main looper, so the
 * handler has run before the shadow application's queues, ShadowToast or ShadowAlertDialog are
 * read. The helpers use the service and platform fields that eachCodeRunsItsBranch sets, so they
 * only work when called from it, and in its order.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.message.handler.BindMessageHandler;

@RunWith(RobolectricTestRunner.class)
public class ServiceMessageHandlerTest {
    private MFStarterService service;
    private ShadowApplication platform;

    /** The codes form one job, and the service starts once per process: one test runs them all. */
    @Test
    public void eachCodeRunsItsBranch() throws Exception {
        service = AppHarness.startService();
        platform = shadowOf(RuntimeEnvironment.getApplication());
        // The starts caused by startService are cleared, so the FloatingService start from code 1
        // is the next one in the queue.
        platform.clearStartedServices();
        joinChatRoomStartsTheOverlayUnlessDanmakuIsDisabled();
        overlayCommandsGoToTheTransparentApp();
        notesToastsAndDialogsAreShown();
    }

    private void send(Message msg) {
        // sendMessage only queues the message; idling the main looper runs it before send returns.
        service.mHandler.sendMessage(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Message message(int what, Object obj, Bundle data) {
        // obtainMessage ties the message to mHandler; the bundle is set only when one is given, so
        // codes without data get none.
        Message msg = service.mHandler.obtainMessage(what, obj);
        if (data != null) {
            msg.setData(data);
        }
        return msg;
    }

    /** The first broadcast of the transparent app's action. */
    private Intent broadcast(String action) {
        // findFirst().get() throws when the action was never broadcast, which fails the test right
        // there.
        return platform.getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("tv.dorvafen.transparent.action." + action)).findFirst().get();
    }

    private void joinChatRoomStartsTheOverlayUnlessDanmakuIsDisabled() throws Exception {
        JSONObject join = new JSONObject().put("mode", 0).put("token", "t").put("userId", "u1")
                .put("mobileDeviceId", "d1").put("eventId", 7).put("chatRoomId", "room-1");
        // Code 1 with mode 0 is expected to pass chatRoomId on to FloatingService as an extra.
        send(message(1, join, null));
        Intent overlay = platform.getNextStartedService();
        assertEquals(FloatingService.class.getName(), overlay.getComponent().getClassName());
        assertEquals("room-1", overlay.getStringExtra("chatRoomId"));

        // danmakuDisabled is static, so it is set for the repeat of code 1 and cleared again
        // afterwards so the other steps and tests are not affected.
        MFStarterService.danmakuDisabled = true;
        send(message(1, join, null));
        // No start is queued this time; only the danmaku_disabled toast shows.
        assertEquals(null, platform.getNextStartedService());
        assertEquals(service.getString(R.string.danmaku_disabled), ShadowToast.getTextOfLatestToast());
        MFStarterService.danmakuDisabled = false;
    }

    private void overlayCommandsGoToTheTransparentApp() throws Exception {
        Bundle muted = new Bundle();
        muted.putBoolean("muteSpeaker", true);
        Bundle scale = new Bundle();
        scale.putFloat("scale", 1.5f);
        // Codes 2 to 7, 12, 15 and 17 each carry the payload they read: JSON, a JSONArray of ids,
        // or a bundle.
        send(message(2, new JSONObject().put("user", "u").put("text", "hi").put("style", 1).put("fontSize", 25).put("fontColor", 1), null));
        send(message(3, null, null));
        send(message(4, null, null));
        send(message(5, new JSONObject().put("channelId", "c").put("extraInfo", "").put("userId", 3).put("requestAudio", true), null));
        send(message(6, null, null));
        send(message(7, null, muted));
        send(message(12, new JSONArray().put("u2"), null));
        send(message(15, new JSONArray().put("e1"), null));
        send(message(17, null, scale));
        // Code 8 takes its emoji id from arg1, not from obj.
        Message magic = message(8, null, null);
        magic.arg1 = 5;
        send(magic);
        Bundle account = new Bundle();
        account.putString("token", "t2");
        send(message(9, null, account));
        List<String> actions = new ArrayList<String>();
        for (Intent intent : platform.getBroadcastIntents()) {
            actions.add(intent.getAction().replace("tv.dorvafen.transparent.action.", ""));
        }
        // containsAll checks only that each action was sent at least once; order and repeats are
        // not checked. The list is the message of a failure.
        assertTrue(actions.toString(), actions.containsAll(java.util.Arrays.asList("new_danmaku", "show_danmaku",
                "hide_danmaku", "join_voice_channel", "leave_voice_channel", "mute", "block_user", "order_event",
                "danmaku_textscale")));
        // The only block_user broadcast comes from code 12, whose array of user ids is expected to
        // give the mode unblock.
        Intent unblock = broadcast("block_user");
        assertEquals("unblock", unblock.getStringExtra("mode"));
        // Code 7 sends the single mute; a second mute would mean code 8's emoji broadcast also
        // sent one.
        assertEquals("the magic emoji is no mute", 1, java.util.Collections.frequency(actions, "mute"));
        Intent emoji = broadcast("new_magic_emoji");
        // arg1 5 is expected to give the emoji broadcast the id "[:magic:5]".
        assertEquals("[:magic:5]", emoji.getStringExtra("magicEmojiId"));
        Intent changeUser = broadcast("change_user");
        // change_user carries the token, so it must be addressed to the app's own package.
        assertEquals("the token stays in the app", service.getPackageName(), changeUser.getPackage());
    }

    private void notesToastsAndDialogsAreShown() throws Exception {
        send(message(22, "a toast", null));
        assertEquals("a toast", ShadowToast.getTextOfLatestToast());

        send(message(23, "an alert", null));
        // Code 23 shows its string as the message of an alert dialog, which is read through the
        // shadow of the latest dialog.
        assertEquals("an alert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        send(message(20, null, null));
        // Code 20 shows the stop_danmaku dialog, and code 21 must dismiss that same dialog object.
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(service.getString(R.string.stop_danmaku), shadowOf(stop).getMessage().toString());
        send(message(21, null, null));
        assertTrue(!stop.isShowing());

        BindMessageHandler bind = new BindMessageHandler();
        // Code 28 formats bind_msg2 with the sender name of the BindMessageHandler it is given.
        send(message(28, bind, null));
        assertEquals(service.getString(R.string.bind_msg2, bind.getSenderUserName()), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        send(message(24, new JSONObject().put("type", "msgPush").put("text", "a note").put("channel", "all")
                .put("subChannel", "default").put("clientType", "tv").put("duration", 1), null));
        // Code 24 shows the note in the notification layout; with duration 1 the note is expected
        // to hide again within the next 5000 ms wait.
        AppHarness.waitFor("the note", 5000, () -> service.notificationLayout.getVisibility() == View.VISIBLE
                && "a note".contentEquals(((android.widget.TextView) service.notificationLayout
                        .findViewById(R.id.notification_text_view_1)).getText()));
        AppHarness.waitFor("the note to hide after its time", 5000, () -> service.notificationLayout.getVisibility() == View.GONE);

        send(message(29, null, null));
        // Code 29 creates the application's RTC engine.
        assertNotNull(((tv.dorvafen.mfstarter.MFStarterApplication) service.getApplication()).getRtcEngine());
    }
}
