/*
 * Checks that MagicEmojiManager asks again after an empty emoji list answer. BackendServer is
 * first told to answer the list URL with an empty body; the fetch then counts one retry and finds
 * no emoji. Once the override is cleared, running an EmojiListRetryTask loads the served list,
 * whose emoji 1 has the title heart.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import tv.dorvafen.mfstarter.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class MagicEmojiManagerTest {

    @Test
    public void anEmptyEmojiListIsAskedForAgain() throws Exception {
        BackendServer backend = AppHarness.backend();
        // The override key is host plus path without the query or scheme, which is how
        // BackendServer.answer looks overrides up; the empty string is served as a 200 with no
        // body.
        backend.serve("api-1.service-b.example/api/usereventmagic/all-emotion-list", "");
        MagicEmojiManager manager = MagicEmojiManager.getInstance(RuntimeEnvironment.getApplication());
        manager.fetchRemoteEmojiList();
        AppHarness.waitFor("the first answer", 5000, () -> manager.retryCount == 1);
        assertNull(manager.findEmojiById(1));

        // clearOverrides also empties BackendServer.requests, so the served list file answers from
        // here on.
        backend.clearOverrides();
        new EmojiListRetryTask(manager).run();
        AppHarness.waitFor("the list on retry", 5000, () -> manager.findEmojiById(1) != null);
        assertEquals("heart", manager.findEmojiById(1).getTitle());
    }
}
