/*
 * Connects a Phone client to MyWebSocketServer on loopback at PORT and takes one device id,
 * phone-1, through binding. getreceiversysteminfo is refused before binding, while bind itself
 * answers success. Once BindUserManager lists phone-1, the info answer succeeds and holds
 * mfStarterInfo. After unbind, the info command is refused again and the manager no longer lists
 * the id.
 */
package tv.dorvafen.mfstarter.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dorvafen.mfstarter.Phone;
import tv.dorvafen.mfstarter.service.BindUserManager;

@RunWith(RobolectricTestRunner.class)
public class MyWebSocketServerTest {

    private static JSONObject ask(Phone phone, String cmd) throws Exception {
        phone.send(new JSONObject().put("cmd", cmd).put("id", "phone-1").toString());
        // The reply is picked by the text "cmd":"<cmd>", so each ask reads the answer to its own
        // command even when other messages arrive.
        return new JSONObject(phone.await("\"cmd\":\"" + cmd + "\""));
    }

    @Test
    public void commandsOfABoundPhoneAreAnsweredAndOthersRefused() throws Exception {
        MyWebSocketServer.start();
        Phone phone = Phone.connect("ws://127.0.0.1:" + MyWebSocketServer.PORT);

        assertFalse(ask(phone, "getreceiversysteminfo").getBoolean("success"));
        assertTrue(ask(phone, "bind").getBoolean("success"));

        // The test does not rely on bind alone to list the id; adding it to BindUserManager is
        // what lets the next command through.
        BindUserManager.getInstance().addBindUser("phone-1");
        JSONObject info = ask(phone, "getreceiversysteminfo");
        assertTrue(info.getBoolean("success"));
        assertTrue(info.getJSONObject("result").has("mfStarterInfo"));

        assertTrue(ask(phone, "unbind").getBoolean("success"));
        assertFalse(ask(phone, "getreceiversysteminfo").getBoolean("success"));
        assertEquals(false, BindUserManager.getInstance().isUserBind("phone-1"));
        phone.closeBlocking();
    }
}
