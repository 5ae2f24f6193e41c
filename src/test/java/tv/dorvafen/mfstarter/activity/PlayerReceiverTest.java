/*
 * End-to-end test of the player receiver: a connect request delivered as an IM text message makes
 * the app ask for PlayerActivity and answer connectResult over IM. A phone's WebSocket to the
 * channel server then sends media frames, which are checked against the VideoView shadow. Each
 * step waits for the one before: the service must be connected to IM before delivery, the activity
 * built from the queued intent, and each command's echo or state reached before the next.
 */
package tv.dorvafen.mfstarter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.Phone;
import tv.dorvafen.mfstarter.listener.RongIMManager;
import tv.dorvafen.mfstarter.mflink.MFLinkChannelServer;

/** A phone opens the player receiver (~mflinkplayer) and controls what it plays. */
@RunWith(RobolectricTestRunner.class)
public class PlayerReceiverTest {
    /**
     * Namespace of media frames; bus requests travel under urn:mflink:bus instead.
     */
    private static final String MEDIA = "urn:flint:tv.dorvafen.mflink.media";
    private static final String VIDEO = "http://cdn.media-vendor.example/video/1.mp4";

    @Test
    public void connectOpensThePlayerAndMediaCommandsDriveIt() throws Exception {
        AppHarness.startService();
        AppHarness.waitFor("the chat cloud", 20000, () -> RongIMManager.getInstance().isConnected());
        // The message text is empty; the whole request rides in its extra.
        TextMessage connect = TextMessage.obtain("");
        connect.setExtra(AppHarness.request("connect", "~mflinkplayer", "{}"));
        RongIMClient.deliver("phone-im-1", Conversation.ConversationType.PRIVATE, RongIMClient.getInstance().getCurrentUserId(), connect);
        final Intent[] started = new Intent[1];
        // The one-slot array lets the lambda pass the popped intent out, since a lambda may only
        // capture effectively final locals.
        AppHarness.waitFor("the player asked for", 5000, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(PlayerActivity.class.getName(), started[0].getComponent().getClassName());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started[0]).setup().get();
        AppHarness.waitFor("connectResult over IM", 10000, () -> RongIMClient.getSentMessages().stream().anyMatch(
                (Message m) -> "phone-im-1".equals(m.getTargetId()) && ((TextMessage) m.getContent()).getExtra().contains("connectResult")));
        assertTrue(MFLinkChannelServer.isReceiverConnected("~mflinkplayer"));

        // The URL names the receiver and sender phone-1, the sender id that AppHarness.request
        // also uses.
        Phone phone = Phone.connect("ws://127.0.0.1:9439/channels/~mflinkplayer/senders/phone-1");
        phone.send(AppHarness.frame(MEDIA, new JSONObject().put("type", "load").put("requestId", 11)
                .put("mediaType", "video").put("url", VIDEO).put("title", "Match").toString()));
        JSONObject loaded = new JSONObject(phone.await("\"requestId\":11"));
        assertEquals(VIDEO, loaded.getString("url"));
        ShadowVideoView video = shadowOf(player.videoView);
        AppHarness.waitFor("the video path", 5000, () -> VIDEO.equals(video.getVideoPath()));

        phone.send(AppHarness.frame(MEDIA, new JSONObject().put("type", "pause").put("requestId", 12).toString()));
        phone.await("\"type\":\"pause\"");
        // There is no wait here, so the video must already be paused when the pause answer
        // arrives.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());

        phone.send(AppHarness.frame(MEDIA, new JSONObject().put("type", "volume").put("requestId", 13).put("level", 0.3).toString()));
        // Volume gets no awaited answer; the shared videoBridge is polled until it is within 1e-6
        // of 0.3, since doubles need not match exactly.
        AppHarness.waitFor("the volume", 5000, () -> Math.abs(PlayerActivity.videoBridge.getVolume() - 0.3) < 1e-6);

        phone.send(AppHarness.frame(MEDIA, new JSONObject().put("type", "seek").put("requestId", 14).put("time", 5000).toString()));
        phone.await("\"type\":\"seeked\"");

        phone.send(AppHarness.frame("urn:mflink:bus", AppHarness.request("play", "~mflinkplayer", "{\"requestId\":15}")));
        // play comes as a bus request over the channel and is answered as one, matched by its uuid
        // req-play, with extras.result true.
        assertTrue(new JSONObject(phone.await("req-play")).getJSONObject("extras").getBoolean("result"));
        AppHarness.waitFor("playing again", 5000, () -> video.getCurrentVideoState() == ShadowVideoView.START);
        phone.closeBlocking();
    }
}
