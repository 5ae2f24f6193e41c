package tv.dorvafen.mfstarter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AesCryptoTest {

    @Test
    public void longTextSurvivesTheWrappedBase64RoundTrip() throws Exception {
        StringBuilder keys = new StringBuilder("{\"rongAppKey\":\"k1\",\"voiceAppKey\":\"k2\",\"pad\":\"");
        for (int i = 0; i < 100; i++) keys.append('x');
        String plain = keys.append("\"}").toString();
        String cipher = AesCrypto.getInstance().encrypt(plain);
        // the server-side format wraps at 76 characters with bare newlines
        assertTrue(cipher.contains("\n"));
        assertEquals(76, cipher.indexOf('\n'));
        assertEquals(plain, AesCrypto.getInstance().decrypt(cipher));
    }

    @Test
    public void garbageDecryptsToNull() throws Exception {
        assertNull(AesCrypto.getInstance().decrypt("bm90IGEgY2lwaGVy"));
    }
}
