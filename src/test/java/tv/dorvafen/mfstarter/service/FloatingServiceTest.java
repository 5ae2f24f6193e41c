/*
 * One overlay, started once through DanmakuReceiverTest.startOverlay, is kept in static fields and
 * shared by all tests, so blocks, display types and settings made in one test stay in effect for
 * later ones. Input comes four ways: IM chat-room messages delivered and then handled by idling
 * the main looper, FloatingService's static hooks, bus requests from the phone, and JPush
 * broadcasts. Results are read from the view's danmakus and config, from the overlay's layouts,
 * from its static flags and from the analytics events.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import com.avos.avoscloud.AVAnalytics;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;
import master.flame.danmaku.ui.widget.DanmakuView;
import pl.droidsonroids.gif.GifImageView;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.Phone;
import tv.dorvafen.mfstarter.R;

/** The overlay shows what the chat room and the pushes bring, as the phones set it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest {
    /**
     * Static because JUnit makes a new instance for each test; instance fields would be lost and
     * the overlay would be started again.
     */
    private static FloatingService overlay;
    private static Phone phone;
    private DanmakuView view;

    @Before
    public void setUp() throws Exception {
        // Only the first setUp starts the overlay; later ones reuse it.
        if (overlay == null) {
            Phone[] phones = new Phone[1];
            overlay = DanmakuReceiverTest.startOverlay(phones);
            phone = phones[0];
        }
        view = (DanmakuView) overlay.danmakuView;
        // Each test waits until roomJoined is false, so its messages come after the overlay's
        // first period in the room.
        AppHarness.waitFor("the first seconds in the room to pass", 5000, () -> !overlay.roomJoined);
    }

    /** A message that another user sends to a room, handled before this returns. */
    private static void roomMessage(String sender, String room, String text, JSONObject extra) {
        TextMessage message = TextMessage.obtain(text);
        message.setExtra(extra.toString());
        RongIMClient.deliver(sender, Conversation.ConversationType.CHATROOM, room, message);
        // The idle runs the handling posted to the main looper, so the message has been processed
        // by the time this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private boolean shown(String text) {
        // A substring test, so a name prefix such as "Bo: " still matches.
        return view.getDanmakus().stream().anyMatch(d -> d.text.toString().contains(text));
    }

    @Test
    public void roomTextShowsUnlessBlockedSensitiveOrTypeHidden() throws Exception {
        JSONObject plain = new JSONObject().put("type", "").put("name", "Bo");
        roomMessage("viewer-2", "room-1", "goal!", plain);
        AppHarness.waitFor("the room's danmaku", 5000, () -> shown("goal!"));
        // The danmaku images load asynchronously; image 1 must be found before a message that
        // names danmakuHead 1 is sent.
        AppHarness.waitFor("the danmaku images", 5000, () -> DanmakuImageManager.getInstance(overlay).findImageById(1) != null);
        roomMessage("viewer-2", "room-1", "with a star", new JSONObject(plain.toString()).put("danmakuHead", 1));
        AppHarness.waitFor("the danmaku with its head image", 5000, () -> shown("with a star"));
        // With Globals.channel set to bar, the danmaku carries the sender's name as a "Bo: "
        // prefix. It is reset right away because the field is static, and this is safe because
        // roomMessage has already handled the message.
        Globals.channel = "bar";
        roomMessage("viewer-2", "room-1", "on a bar", plain);
        Globals.channel = "mflink";
        AppHarness.waitFor("the sender's name on a bar", 5000, () -> shown("Bo: on a bar"));

        roomMessage("viewer-2", "room-1", "that badword again", plain);
        // Blocks viewer-3 at the request of phone-user.
        FloatingService.onBlockUsers(new JSONArray().put("viewer-3"), "block", "phone-user", "");
        roomMessage("viewer-3", "room-1", "from a blocked viewer", plain);
        // A danmaku for room-9 while the overlay is in room-1 must be dropped.
        FloatingService.onDanmakuMessage("from another room", "viewer-2", "room-9", 0, "Bo", "white", 1, 0, -1, -1);
        // Display type 1 hides room text, and type 0 restores it.
        FloatingService.onSetDisplayType(1, "phone-user", "");
        roomMessage("viewer-2", "room-1", "while hidden by type", plain);
        FloatingService.onSetDisplayType(0, "phone-user", "");
        // Delivered without an idle; it is handled in order before "after", so it is settled once
        // "after" shows.
        RongIMClient.deliver("viewer-2", Conversation.ConversationType.CHATROOM, "room-1", TextMessage.obtain("with no extra"));
        roomMessage("viewer-2", "room-1", "after", plain);
        // Messages are handled in order, so once "after" is shown every earlier one has been
        // handled, and the absent ones are known to be dropped.
        AppHarness.waitFor("the last danmaku", 5000, () -> shown("after"));
        assertFalse(shown("badword"));
        assertFalse(shown("blocked"));
        assertFalse(shown("another room"));
        assertFalse(shown("hidden by type"));
        assertFalse(shown("with no extra"));
    }

    @Test
    public void magicEmojiPopsUpAndClosesWhenItsLoopsEnd() throws Exception {
        // An emotion with showType 1 must add a view holding a GifImageView to magicViews; once
        // its loops end, the list must be empty.
        roomMessage("viewer-2", "room-1", "[:magic:1]", new JSONObject().put("type", "emotion").put("showType", 1).put("name", "Bo"));
        AppHarness.waitFor("the emoji pop-up", 10000, () -> overlay.magicViews.stream().anyMatch(v -> v.getChildCount() > 0
                && v.getChildAt(0) instanceof GifImageView));
        AppHarness.waitFor("the pop-up to close", 10000, () -> overlay.magicViews.isEmpty());
    }

    @Test
    public void pushNoteShowsItsTextAndImageThenHides() throws Exception {
        // A duration of 1 makes the note hide soon after it shows.
        JSONObject note = new JSONObject().put("type", "msgPush").put("text", "Kick-off at 8").put("tags", "[\"all\"]")
                .put("imageUrl", "http://cdn.media-vendor.example/notes/1.png").put("duration", 1);
        // Pushes arrive in the room named by CustomPushMessageHandler.chatRoomId.
        roomMessage("push-server", CustomPushMessageHandler.chatRoomId, "", note);
        AppHarness.waitFor("the note", 10000, () -> overlay.notificationLayout.getVisibility() == View.VISIBLE
                && "Kick-off at 8".contentEquals(((TextView) overlay.notificationLayout.findViewById(R.id.notification_text_view)).getText())
                && overlay.notificationLayout.findViewById(R.id.notification_image_view).getVisibility() == View.VISIBLE);
        AppHarness.waitFor("the note to hide", 5000, () -> overlay.notificationLayout.getVisibility() == View.GONE);
    }

    @Test
    public void interactionStartShowsTheBarAndItsEndRemovesIt() throws Exception {
        JSONObject interact = new JSONObject().put("type", "Interact").put("tags", "[\"all\"]").put("eventId", 1)
                .put("interactId", 1).put("eventInteractId", 1).put("homeSupportNum", 3).put("awaySupportNum", 1)
                .put("endTime", System.currentTimeMillis() + 60000);
        roomMessage("push-server", CustomPushMessageHandler.chatRoomId, "", interact);
        AppHarness.waitFor("the interaction bar", 10000, () -> overlay.interactionLayout.getVisibility() == View.VISIBLE);
        // put changes the same object, so InteractEnd carries the same ids as the interaction it
        // ends.
        roomMessage("push-server", CustomPushMessageHandler.chatRoomId, "", interact.put("type", "InteractEnd"));
        AppHarness.waitFor("the bar removed", 15000, () -> overlay.supportProgress.getVisibility() != View.VISIBLE);
        Thread.sleep(500);
        // eventInteractId 2 makes this a new interaction, which must show the bar again after the
        // removal.
        roomMessage("push-server", CustomPushMessageHandler.chatRoomId, "", interact.put("type", "Interact").put("eventInteractId", 2));
        AppHarness.waitFor("the next interaction's bar", 10000, () -> overlay.supportProgress.getVisibility() == View.VISIBLE);
    }

    @Test
    public void settingsChangeWhatTheOverlayDoes() throws Exception {
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("setDanmakuTransparency", "~mflinkdanmaku", "{\"transparency\":0.6}")));
        // Replies are awaited by their uuid, "req-" followed by the method.
        phone.await("req-setDanmakuTransparency");
        assertEquals(0.6f, view.getConfig().transparency, 1e-6);
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("setDanmakuTextSizeScale", "~mflinkdanmaku", "{\"scale\":2}")));
        phone.await("req-setDanmakuTextSizeScale");
        // The stored text scale is 1.7 times the requested one, so a scale of 2 becomes 3.4.
        assertEquals(1.7f * 2, view.getConfig().textScale, 1e-6);
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("setDanmakuMaxmumLines", "~mflinkdanmaku", "{\"lines\":3}")));
        phone.await("req-setDanmakuMaxmumLines");
        assertEquals(Integer.valueOf(3), view.getConfig().maxLines.get(1));
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("hideMagic", "~mflinkdanmaku", "{}")));
        phone.await("req-hideMagic");
        AppHarness.waitFor("magic hidden", 5000, () -> !FloatingService.isMagicShown());
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("showMagic", "~mflinkdanmaku", "{}")));
        // The reply is not awaited here; polling the flag is enough.
        AppHarness.waitFor("magic shown", 5000, FloatingService::isMagicShown);
    }

    @Test
    public void aJPushStatusChangeHidesTheDanmakuUntilTheEventInfoShowsIt() throws Exception {
        // A DanmakuStatusChange with danmakuStatus 0, sent as a JPush broadcast in the app's
        // category, must make the view INVISIBLE.
        JSONObject change = new JSONObject().put("type", "DanmakuStatusChange").put("eventId", 1).put("danmakuStatus", 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .addCategory("tv.dorvafen.mfstarter").putExtra(JPushInterface.EXTRA_EXTRA, change.toString()));
        AppHarness.waitFor("danmaku hidden", 5000, () -> view.getVisibility() == View.INVISIBLE);
        // once the hiding has ended, the overlay asks for its event's info, which shows the danmaku
        change.put("hideDanmakuEndTime", System.currentTimeMillis() - 30000);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .addCategory("tv.dorvafen.mfstarter").putExtra(JPushInterface.EXTRA_EXTRA, change.toString()));
        AppHarness.waitFor("danmaku shown", 15000, () -> view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void theOverlaysStartIsReportedToTheAnalytics() throws Exception {
        // startOverlay must have reported floating_started with the userId from its start command;
        // the list is read under the AVAnalytics class lock.
        synchronized (AVAnalytics.class) {
            assertTrue(AVAnalytics.events.stream().anyMatch(e -> "floating_started".equals(e.get("eventId"))
                    && "phone-user".equals(e.get("userId"))));
        }
    }
}
