/*
 * Starts the app service, waits for its IM connection, and then sends message-bus requests in two
 * ways: as websocket frames from a Phone on the local channel server at port 9439, or as IM text
 * messages that carry the request in their extra. Replies over the channel server are awaited on
 * the phone by their type. Replies over IM are found by scanning the IM client's sent messages.
 * The receiver connection, the sent-message list, the analytics events and the latest dialog are
 * static and shared, so the danmaku receiver is started once and reused. As the connect reply
 * shows, a request's uuid is "req-" followed by its method.
 */
package tv.dorvafen.mfstarter.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import com.avos.avoscloud.AVAnalytics;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.MFStarterApplication;
import tv.dorvafen.mfstarter.Phone;
import tv.dorvafen.mfstarter.audio.AgoraVoiceManager;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;
import tv.dorvafen.mfstarter.service.MFStarterService;

/** Phones' bus commands, over the channel server and over IM, reach their handlers and are answered. */
@RunWith(RobolectricTestRunner.class)
public class MessageBusStationTest {
    /**
     * The namespace of the message bus; every request here is wrapped in it by AppHarness.frame
     * before being sent.
     */
    private static final String BUS = "urn:mflink:bus";
    private MFStarterService service;

    @Before
    public void setUp() throws Exception {
        // The service instance is kept because voiceState reads the voice manager from this
        // object.
        service = AppHarness.startService();
        // Bus requests over IM need the chat connection, so each test waits up to twenty seconds
        // for it.
        AppHarness.waitFor("the chat cloud", 20000, () -> RongIMManager.getInstance().isConnected());
    }

    /**
     * Starts the receiver only if it is absent, waits until it is connected, and opens a websocket
     * as sender phone-1. Later checks depend on that sender id, for example a binding beginning
     * with "phone-1 ".
     */
    private Phone phoneOfDanmakuReceiver() throws Exception {
        if (!MFLinkChannelServer.isReceiverConnected("~mflinkdanmaku")) {
            MFStarterService.startFlintDanmaku(); // once: a restart would drop the phones connected to it
        }
        AppHarness.waitFor("the danmaku receiver", 10000, () -> MFLinkChannelServer.isReceiverConnected("~mflinkdanmaku"));
        return Phone.connect("ws://127.0.0.1:9439/channels/~mflinkdanmaku/senders/phone-1");
    }

    /**
     * Result fields sit under "extras"; a reply without them throws here, which fails the test.
     */
    private static JSONObject extras(String reply) throws Exception {
        return new JSONObject(reply).getJSONObject("extras");
    }

    /** The reply that the TV sent over IM to imId, once it is there. */
    private static JSONObject imReplyTo(String imId, String type) throws Exception {
        // The one-element array lets the lambda hand out the match. Polling lasts up to ten
        // seconds and takes the first sent message whose target is imId and whose extra contains
        // the type as a substring. Every sent message's content is cast to TextMessage.
        final String[] found = new String[1];
        AppHarness.waitFor(type + " over IM", 10000, () -> {
            for (Message m : RongIMClient.getSentMessages()) {
                String extra = ((TextMessage) m.getContent()).getExtra();
                if (imId.equals(m.getTargetId()) && extra != null && extra.contains(type)) {
                    found[0] = extra;
                    return true;
                }
            }
            return false;
        });
        return new JSONObject(found[0]);
    }

    @Test
    public void connectOverImStartsTheReceiverAndAnswersWhenItJoins() throws Exception {
        // Delivers the request as a private IM message from phone-im-1 to the TV's own user id;
        // deliver must accept it.
        String request = AppHarness.request("connect", "~mflinkdanmaku", "{}");
        assertTrue(RongIMClient.deliver("phone-im-1", Conversation.ConversationType.PRIVATE,
                RongIMClient.getInstance().getCurrentUserId(), textWithExtra(request)));
        JSONObject reply = imReplyTo("phone-im-1", "connectResult");
        assertEquals("req-connect", reply.getString("uuid"));
        assertTrue(reply.getJSONObject("extras").getBoolean("result"));
        // The connect itself started the receiver; the reply arrives only after the receiver has
        // joined, so it is already connected here.
        assertTrue(MFLinkChannelServer.isReceiverConnected("~mflinkdanmaku"));
    }

    @Test
    public void connectAndDisconnectOverTheChannelServer() throws Exception {
        Phone phone = phoneOfDanmakuReceiver();
        phone.send(AppHarness.frame(BUS, AppHarness.request("connect", "~mflinkdanmaku", "{}")));
        assertTrue(extras(phone.await("connectResult")).getBoolean("result"));
        // A disconnect naming ~mflinkplayer, a different receiver from the one this phone talks
        // to, is still answered with true.
        phone.send(AppHarness.frame(BUS, AppHarness.request("disconnect", "~mflinkplayer", "{}")));
        assertTrue(extras(phone.await("disconnectResult")).getBoolean("result"));
        phone.closeBlocking();
    }

    @Test
    public void bindAsksTheViewerAndRecordsTheBinding() throws Exception {
        BackendServer backend = AppHarness.backend();
        Phone phone = phoneOfDanmakuReceiver();
        // The device name is set before the bind so that the recorded binding carries it.
        MFStarterService.setDeviceName("客厅电视");
        phone.send(AppHarness.frame(BUS, AppHarness.request("bind", "~mflinkdanmaku", "{}")));
        // The bind reply waits for the viewer's answer in a dialog, so the positive button must be
        // pressed before bindResult can be awaited.
        AppHarness.waitFor("the bind dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Phone One"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(extras(phone.await("bindResult")).getBoolean("result"));
        // The backend records each binding as a string that starts with the phone id and a space;
        // the list is printed if the assertion fails.
        assertTrue(backend.bindings.toString(), backend.bindings.stream().anyMatch(b -> b.startsWith("phone-1 ") && b.contains("客厅电视")));

        // Replaces the sender with an object holding only an id, which drops the other sender
        // fields. The bind is refused with result false and needs no dialog.
        String noAppKey = new JSONObject(AppHarness.request("bind", "~mflinkdanmaku", "{}"))
                .put("sender", new JSONObject().put("id", "phone-1")).toString();
        phone.send(AppHarness.frame(BUS, noAppKey));
        JSONObject refused = extras(phone.await("bindResult"));
        assertFalse(refused.getBoolean("result"));
        phone.closeBlocking();
    }

    /**
     * Reads the events list while holding the AVAnalytics class monitor, the same lock the test
     * below takes for this list.
     */
    private static long voiceLeftReports() {
        synchronized (AVAnalytics.class) {
            return AVAnalytics.events.stream().filter(e -> "voice_left".equals(e.get("eventId"))).count();
        }
    }

    /** The voice state (0: join, 1: local mute, 4: remote mute; 1 for on) of the service's voice manager. */
    private int voiceState(int key) throws Exception {
        // Reflection on the private field voiceManager; renaming that field makes this throw
        // NoSuchFieldException at run time.
        java.lang.reflect.Field manager = MFStarterService.class.getDeclaredField("voiceManager");
        manager.setAccessible(true);
        return ((AgoraVoiceManager) manager.get(service)).getState(key);
    }

    @Test
    public void voiceCommandsDriveTheVoiceState() throws Exception {
        // The join is sent only after the application has its RTC engine.
        AppHarness.waitFor("the voice engine", 10000, () -> ((MFStarterApplication) service.getApplication()).getRtcEngine() != null);
        Phone phone = phoneOfDanmakuReceiver();
        phone.send(AppHarness.frame(BUS, AppHarness.request("joinVoiceChannel", "~mflinkdanmaku",
                "{\"channelId\":\"voice-1\",\"extraInfo\":\"\",\"userId\":7,\"requestAudio\":true}")));
        // A join with requestAudio true leaves both key 0 and key 1 at 1.
        assertTrue(extras(phone.await("joinVoiceChannelResult")).getBoolean("result"));
        assertEquals(1, voiceState(0));
        assertEquals(1, voiceState(1));
        // the TV's microphone, muted by the join, stays muted across a short loss of audio focus
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1, voiceState(1));
        // muteSpeaker true is expected to set key 4 to 1; the reply is awaited only so that the
        // state has been set before it is read.
        phone.send(AppHarness.frame(BUS, AppHarness.request("muteVoiceChannel", "~mflinkdanmaku", "{\"muteSpeaker\":true}")));
        phone.await("muteVoiceChannelResult");
        assertEquals(1, voiceState(4));

        phone.send(AppHarness.frame(BUS, AppHarness.request("leaveVoiceChannel", "~mflinkdanmaku", "{}")));
        assertTrue(extras(phone.await("leaveVoiceChannelResult")).getBoolean("result"));
        assertEquals(0, voiceState(0));
        // Leaving reports at least one voice_left event. The count is kept so the second leave can
        // be shown to add none, although it is still answered.
        long reported = voiceLeftReports();
        assertTrue(reported > 0);
        // leaving again finds nothing to leave
        phone.send(AppHarness.frame(BUS, AppHarness.request("leaveVoiceChannel", "~mflinkdanmaku", "{}")));
        phone.await("leaveVoiceChannelResult");
        assertEquals(reported, voiceLeftReports());
        phone.closeBlocking();
    }

    @Test
    public void infoQueriesAreAnswered() throws Exception {
        Phone phone = phoneOfDanmakuReceiver();
        phone.send(AppHarness.frame(BUS, AppHarness.request("getReceiverSystemInfo", "~mflinkdanmaku", "{}")));
        assertTrue(extras(phone.await("deviceInfo")).getJSONObject("data").has("mfStarterInfo"));
        phone.send(AppHarness.frame(BUS, AppHarness.request("getReceiverDanmakuInfo", "~mflinkdanmaku", "{}")));
        assertTrue(extras(phone.await("appInfo")).getJSONObject("data").getBoolean("enabledanmaku"));
        phone.closeBlocking();
    }

    @Test
    public void errorsAreAnsweredOrRefused() throws Exception {
        Phone phone = phoneOfDanmakuReceiver();
        phone.send(AppHarness.frame(BUS, AppHarness.request("fly", "~mflinkdanmaku", "{}")));
        // An unknown method is answered with type method plus "Result" and the JSON-RPC
        // method-not-found code -32601 under extras.error.
        JSONObject unknown = extras(phone.await("flyResult"));
        assertEquals(-32601, unknown.getJSONObject("error").getInt("code"));
        // A normal query after the error shows that the bus still answers.
        phone.send(AppHarness.frame(BUS, AppHarness.request("getReceiverDanmakuInfo", "~mflinkdanmaku", "{}")));
        phone.await("appInfo");
        // A connect to web-app-1, a target without the ~ prefix the receivers here use, is
        // answered with false.
        phone.send(AppHarness.frame(BUS, AppHarness.request("connect", "web-app-1", "{}")));
        assertFalse(extras(phone.await("connectResult")).getBoolean("result"));
        JSONObject joinWithNoSender = new JSONObject(AppHarness.request("joinChannel", "~mflinkdanmaku", "{\"chatRoomId\":\"room-2\"}"));
        // joinChannel needs a sender field; without one the reply carries result false.
        joinWithNoSender.remove("sender");
        phone.send(AppHarness.frame(BUS, joinWithNoSender.toString()));
        assertFalse(extras(phone.await("joinChannelResult")).getBoolean("result"));
        // Both direct entry points return -1: dispatch for plain text to an unknown receiver, and
        // onReceive for an IM payload of type danmaku.
        assertEquals(-1, MessageBusStation.dispatch("~nobody", "phone-1", BUS, "plain text"));
        assertEquals(-1, MessageBusStation.onReceive("phone-im-1", "tv", "{\"type\":\"danmaku\",\"versionCode\":1}"));
        phone.closeBlocking();

        // No receiver named ~nobody is connected, so the server refuses this sender.
        Phone stranger = new Phone("ws://127.0.0.1:9439/channels/~nobody/senders/phone-2");
        stranger.connectBlocking(5, java.util.concurrent.TimeUnit.SECONDS);
        // the server refuses the channel and hangs up, at times before the client has seen its open
        stranger.await("closed:");
        assertFalse(stranger.isOpen());
    }

    private static TextMessage textWithExtra(String extra) {
        // The shape in which IM bus requests arrive: empty text, with the request JSON in the
        // extra.
        TextMessage text = TextMessage.obtain("");
        text.setExtra(extra);
        return text;
    }
}
