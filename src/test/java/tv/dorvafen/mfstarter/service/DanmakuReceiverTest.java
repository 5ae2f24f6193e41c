/*
 * Runs the overlay's start path end to end and then sends phone commands into it. startOverlay is
 * shared with FloatingServiceTest: it starts the service, waits for IM, broadcasts START_DANMAKU,
 * connects phone-1, connects on the bus, and sends start on the danmaku namespace. Robolectric
 * only records a started service, so startOverlay builds the FloatingService from the recorded
 * intent and waits until room-1 is joined and the view is prepared. The test then sends commands
 * and polls the view's danmakus, its config and FloatingService's static flags.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import master.flame.danmaku.ui.widget.DanmakuView;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.Phone;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;

/**
 * A phone talks to the danmaku receiver (~mflinkdanmaku) on its bus, and the overlay follows: the README's start
 * path, end to end (the TV's launcher asks for the receiver with START_DANMAKU, as the start does).
 */
@RunWith(RobolectricTestRunner.class)
public class DanmakuReceiverTest {
    /**
     * The receiver's own command namespace, separate from the message bus; replies on it use types
     * such as receiverDanmakuInfo.
     */
    static final String DANMAKU = "urn:flint:tv.dorvafen.mflink.danmaku";

    /**
     * Builds {"cmd":cmd,"data":data} and leaves out data when it is null; for example,
     * command("getReceiverDanmakuInfo", null) frames {"cmd":"getReceiverDanmakuInfo"}.
     */
    static String command(String cmd, JSONObject data) throws Exception {
        JSONObject command = new JSONObject().put("cmd", cmd);
        if (data != null) {
            command.put("data", data);
        }
        return AppHarness.frame(DANMAKU, command.toString());
    }

    /** Connects a phone to the danmaku receiver and starts the overlay in room-1 through it. */
    static FloatingService startOverlay(Phone[] phoneOut) throws Exception {
        AppHarness.startService();
        AppHarness.waitFor("the chat cloud", 20000, () -> RongIMManager.getInstance().isConnected());
        // Asks for the receiver with a broadcast, as the TV's launcher does.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tv.dorvafen.mfstarter.action.START_DANMAKU"));
        AppHarness.waitFor("the danmaku receiver", 10000, () -> MFLinkChannelServer.isReceiverConnected("~mflinkdanmaku"));
        Phone phone = Phone.connect("ws://127.0.0.1:9439/channels/~mflinkdanmaku/senders/phone-1");
        phoneOut[0] = phone;
        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("connect", "~mflinkdanmaku", "{}")));
        assertTrue(new JSONObject(phone.await("connectResult")).getJSONObject("extras").getBoolean("result"));

        // The userId phone-user given here is the senderUserId that later show, hide and settings
        // commands carry.
        phone.send(command("start", new JSONObject().put("mode", 0).put("token", RongIMClient.tokenFor("tv"))
                .put("userId", "phone-user").put("mobileDeviceId", "phone-1").put("eventId", 1).put("chatRoomId", "room-1")));
        // Each poll removes one started-service intent, so intents for other services are dropped
        // until the overlay's arrives.
        final Intent[] overlay = new Intent[1];
        AppHarness.waitFor("the overlay asked for", 5000, () ->
                (overlay[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                        && overlay[0].getComponent().getClassName().equals(FloatingService.class.getName()));
        // Built by hand from the recorded intent with flags 0 and start id 1.
        FloatingService service = Robolectric.buildService(FloatingService.class, overlay[0]).create().startCommand(0, 1).get();
        // Ready only when room-1 is in the chat-room list and the view is prepared; either alone
        // is not enough.
        AppHarness.waitFor("room-1 joined", 10000, () -> RongIMClient.getInstance()
                .getConversationList(Conversation.ConversationType.CHATROOM).stream().anyMatch(c -> c.getTargetId().equals("room-1"))
                && service.danmakuView != null && service.danmakuView.isPrepared());
        return service;
    }

    @Test
    public void phoneCommandsReachTheOverlayAndItsState() throws Exception {
        Phone[] phones = new Phone[1];
        FloatingService overlay = startOverlay(phones);
        Phone phone = phones[0];
        DanmakuView view = (DanmakuView) overlay.danmakuView;

        // The colour name green must become Color.GREEN on the danmaku.
        phone.send(command("send", new JSONObject().put("text", "hello tv").put("senderUserId", "viewer-2").put("name", "Ann")
                .put("danmakuColor", "green")));
        AppHarness.waitFor("the danmaku", 5000, () -> view.getDanmakus().stream().anyMatch(d -> "hello tv".contentEquals(d.text)
                && d.textColor == Color.GREEN));

        phone.send(command("hideDanmaku", new JSONObject().put("senderUserId", "phone-user")));
        AppHarness.waitFor("danmaku hidden", 5000, () -> !FloatingService.isDanmakuShown());
        phone.send(command("showDanmaku", new JSONObject().put("senderUserId", "phone-user")));
        AppHarness.waitFor("danmaku shown", 5000, FloatingService::isDanmakuShown);

        phone.send(command("setDanmakuTransparency", new JSONObject().put("transparency", 0.4).put("senderUserId", "phone-user")));
        // The transparency arrives as a double and is stored as a float, so it is compared within
        // 1e-6.
        AppHarness.waitFor("the transparency", 5000, () -> Math.abs(view.getConfig().transparency - 0.4f) < 1e-6);

        // The info replies on this namespace are receiverDanmakuInfo and receiverSystemInfo; the
        // same queries on the bus answer as appInfo and deviceInfo.
        phone.send(command("getReceiverDanmakuInfo", null));
        JSONObject info = new JSONObject(phone.await("receiverDanmakuInfo")).getJSONObject("data");
        assertEquals("room-1", info.getString("chatRoomId"));
        assertTrue(info.getBoolean("showdanmaku"));
        phone.send(command("getReceiverSystemInfo", null));
        assertTrue(new JSONObject(phone.await("receiverSystemInfo")).getJSONObject("data").has("mfStarterInfo"));

        // a start with no chat room, as the player asks for the overlay, leaves the room
        overlay.onStartCommand(new Intent(overlay, FloatingService.class).putExtra("style", "0"), 0, 2);
        // Leaving the room is asynchronous, so the test polls for up to ten seconds.
        AppHarness.waitFor("room-1 left", 10000, () -> RongIMClient.getInstance()
                .getConversationList(Conversation.ConversationType.CHATROOM).stream().noneMatch(c -> c.getTargetId().equals("room-1")));
        phone.closeBlocking();
    }
}
