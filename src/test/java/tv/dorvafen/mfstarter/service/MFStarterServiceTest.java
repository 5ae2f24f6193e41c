/*
 * Starts MFStarterService through AppHarness and checks what it obtained from the backend that
 * BackendServer answers. This covers the channel name and the two app keys from the system-key
 * answer. It also covers the chat client's connection and its joining of the push chat room, the
 * lists and resources written under the files folder, the voice engine, and an HTTPS request to
 * the domain file host. The second test sends a JPush message broadcast and reads the service's
 * own notification layout for the pushed text. Every check on work done in the background comes
 * after a wait on that same state.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.MFStarterApplication;
import tv.dorvafen.mfstarter.R;
import tv.dorvafen.mfstarter.listener.RongIMManager;

@RunWith(RobolectricTestRunner.class)
public class MFStarterServiceTest {

    @Test
    public void startsFromTheApplicationDownloadsKeysAndJoinsThePushRoom() throws Exception {
        final MFStarterService service = AppHarness.startService();
        assertEquals("mflink", Globals.channel);
        // The room counts as joined when the chat-room conversation list holds
        // CustomPushMessageHandler.chatRoomId; getInstance is checked first because it can still
        // be null early on.
        AppHarness.waitFor("the push room joined", 20000, () -> RongIMClient.getInstance() != null
                && RongIMClient.getInstance().getConversationList(Conversation.ConversationType.CHATROOM).stream()
                        .anyMatch(c -> c.getTargetId().equals(CustomPushMessageHandler.chatRoomId)));
        // BackendServer's system-key-info answer carries these keys encrypted with AesCrypto, so
        // plain values here show the service decrypted them.
        assertEquals("im-app-key-0001", Globals.rongAppKey);
        assertEquals("voice-app-key-0001", Globals.voiceAppKey);
        assertTrue(RongIMManager.getInstance().isConnected());
        assertEquals(RongIMManager.getInstance().getUserId(), RongIMClient.getInstance().getCurrentUserId());

        File files = service.getFilesDir();
        // The condition needs all five files together, so the test goes on only once every one of
        // them exists, whatever order they are written in.
        AppHarness.waitFor("the lists and extra resources", 20000, () ->
                new File(files, "interaction/1/left.gif").isFile()
                        && MagicEmojiManager.getInstance(service).findEmojiById(1) != null
                        && new File(files, "receiver_apps.json").isFile()
                        && new File(files, "channels/channels.json").isFile()
                        && new File(files, "sensitive_words/sensitive_words.json").isFile());
        AppHarness.waitFor("the voice engine", 5000, () -> ((MFStarterApplication) service.getApplication()).getRtcEngine() != null);
        assertTrue(MFStarterService.isRunning());
        assertTrue(AppHarness.backend().requests.stream().anyMatch(r -> r.startsWith("GET https://domainfile.example/")));

        // another app server moves every app server URL
        String appServer = Globals.appServerUrl;
        Globals.appServerUrl = "http://app-2.service-a.example";
        Globals.resetUrls();
        assertEquals("http://app-2.service-a.example/partneroptions/1.0/partneroptions.php?", Globals.partnerOptionsUrl);
        Globals.appServerUrl = appServer;
        Globals.resetUrls();
    }

    @Test
    public void aJPushNoteWithNoOverlayShowsOnTheServicesScreen() throws Exception {
        // The note goes out as the JSON string of JPushInterface.EXTRA_EXTRA, the extra the
        // receiver reads its payload from.
        JSONObject note = new JSONObject().put("type", "msgPush").put("text", "Pushed note").put("channel", "all")
                .put("subChannel", "all").put("clientType", "all").put("duration", 1);
        MFStarterService service = AppHarness.startService();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .addCategory("tv.dorvafen.mfstarter").putExtra(JPushInterface.EXTRA_EXTRA, note.toString()));
        // Visibility alone would not prove the note arrived, so the first text view must also hold
        // the pushed text.
        AppHarness.waitFor("the pushed note", 10000, () -> service.notificationLayout.getVisibility() == View.VISIBLE
                && "Pushed note".contentEquals(((TextView) service.notificationLayout.findViewById(R.id.notification_text_view_1)).getText()));
    }
}
