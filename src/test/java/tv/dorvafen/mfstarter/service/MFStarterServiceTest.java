package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.MFStarterApplication;
import tv.dorvafen.mfstarter.listener.RongIMManager;

@RunWith(RobolectricTestRunner.class)
public class MFStarterServiceTest {

    @Test
    public void startsFromTheApplicationDownloadsKeysAndJoinsThePushRoom() throws Exception {
        final MFStarterService service = AppHarness.startService();
        assertEquals("mflink", Globals.deviceKey);
        AppHarness.waitFor("the push room joined", 20000, () -> RongIMClient.getInstance() != null
                && RongIMClient.getInstance().getConversationList(Conversation.ConversationType.CHATROOM).stream()
                        .anyMatch(c -> c.getTargetId().equals(CustomPushMessageHandler.chatRoomId)));
        assertEquals("im-app-key-0001", Globals.rongAppKey);
        assertEquals("voice-app-key-0001", Globals.voiceAppKey);
        assertTrue(RongIMManager.getInstance().isConnected());
        assertEquals(RongIMManager.getInstance().getUserId(), RongIMClient.getInstance().getCurrentUserId());

        Context context = RuntimeEnvironment.getApplication();
        File files = context.getFilesDir();
        AppHarness.waitFor("the lists and extra resources", 20000, () ->
                new File(files, "interaction/1/left.gif").isFile()
                        && MagicEmojiManager.getInstance(service).findEmojiById(1) != null
                        && new File(files, "receiver_apps.json").isFile()
                        && new File(files, "channels/channels.json").isFile()
                        && new File(files, "sensitive_words/sensitive_words.json").isFile());
        AppHarness.waitFor("the voice engine", 5000, () -> ((MFStarterApplication) service.getApplication()).getRtcEngine() != null);
        assertTrue(MFStarterService.isRunning());
    }
}
