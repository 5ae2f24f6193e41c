package tv.dorvafen.mfstarter.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import backend.BackendServer;
import io.rong.imlib.RongIMClient;
import tv.dorvafen.mfstarter.utils.AesCrypto;

/** The app's requests reach the backend stand-in through the host names the code writes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTaskTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    @Test
    public void systemKeyDispatchAndTokenAreServed() throws Exception {
        JSONObject key = new JSONObject(HttpRequestTask.httpGet(Globals.systemKeyInfoUrl)).getJSONObject("message");
        assertEquals("im-app-key-0001", AesCrypto.getInstance().decrypt(key.getString("rongAppKey")));

        JSONObject dispatch = new JSONObject(HttpRequestTask.httpGet("http://domainfile.example/mflink_default_tv?_=1"));
        assertEquals(1, dispatch.getJSONObject("default").getJSONObject("upgrade").getInt("on"));

        JSONObject token = new JSONObject(HttpRequestTask.httpGet("https://sdk.vendor.example/v1/user/login/tv/tv-1"));
        assertEquals(RongIMClient.tokenFor("tv-1"), token.getString("token"));
    }

    @Test
    public void emojiGifDownloadLandsInFiles() {
        File gif = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1.gif");
        assertTrue(HttpRequestTask.downloadFile("http://cdn.media-vendor.example/emoji/1.gif", gif.getPath()));
        assertEquals(new File(System.getProperty("backend.data"), "cdn.media-vendor.example/emoji/1.gif").length(), gif.length());
    }
}
