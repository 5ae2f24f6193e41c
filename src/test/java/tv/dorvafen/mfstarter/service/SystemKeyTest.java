/*
 * Checks how MFStarterService.downloadSystemKey uses the saved system key. A saved answer with
 * expire 3600 and a save time one second ago is used, and no request to system-key-info is made.
 * When the save time is moved to 3601 seconds ago, the key is downloaded again from BackendServer
 * and saved with a fresh time. The saved answer has the same shape as BackendServer's answer, with
 * both keys encrypted by AesCrypto.
 */
package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import tv.dorvafen.mfstarter.AppHarness;
import tv.dorvafen.mfstarter.utils.AesCrypto;

/** The saved system key is used while it has not expired; then it is downloaded again. */
@RunWith(RobolectricTestRunner.class)
public class SystemKeyTest {

    @Test
    public void aSavedKeyIsUsedUntilItExpires() throws Exception {
        BackendServer backend = AppHarness.backend();
        // create runs onCreate only; the test then calls downloadSystemKey itself, with
        // preferences it has prepared.
        MFStarterService service = Robolectric.buildService(MFStarterService.class).create().get();
        JSONObject keys = new JSONObject().put("voiceAppKey", AesCrypto.getInstance().encrypt("saved-voice"))
                .put("rongAppKey", AesCrypto.getInstance().encrypt("saved-im"));
        String saved = new JSONObject().put("result", true).put("message", keys).put("expire", 3600).toString();
        // The preferences file is named by Globals.getServerName(); commit writes at once, so the
        // following call reads the saved answer.
        service.getSharedPreferences(Globals.getServerName(), Context.MODE_PRIVATE).edit().putString("systemKey", saved)
                .putLong("systemKeyUpdateTime", System.currentTimeMillis() - 1000).commit();
        // MFStarterService.prefs is static and so shared with other tests; it is reset before the
        // service reads the saved key.
        MFStarterService.prefs = null;

        service.downloadSystemKey();
        assertEquals("saved-im", Globals.rongAppKey);
        assertEquals("saved-voice", Globals.voiceAppKey);
        // The request list is the failure message, so a failure shows which requests were sent.
        assertFalse(backend.requests.toString(), backend.requests.stream().anyMatch(r -> r.contains("system-key-info")));

        service.getSharedPreferences(Globals.getServerName(), Context.MODE_PRIVATE).edit()
                .putLong("systemKeyUpdateTime", System.currentTimeMillis() - 3601 * 1000L).commit();
        // voiceAppKey is emptied so the wait below can only pass once the downloaded key from
        // BackendServer's data has been set.
        Globals.voiceAppKey = "";
        service.downloadSystemKey();
        AppHarness.waitFor("the new key", 10000, () -> "voice-app-key-0001".equals(Globals.voiceAppKey));
        assertTrue(backend.requests.stream().anyMatch(r -> r.contains("system-key-info")));
        // a key that the running chat client already has is still a good answer, saved for next time
        AppHarness.waitFor("the new key saved", 5000, () -> System.currentTimeMillis() - service.getSharedPreferences(
                Globals.getServerName(), Context.MODE_PRIVATE).getLong("systemKeyUpdateTime", 0) < 10000);
    }
}
