/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using one fixed key and
 * IV held by a lazily created singleton, and carries the ciphertext as MIME Base64 text.
 */
package tv.dorvafen.mfstarter.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class AesCrypto {
	
	static private AesCrypto instance = null;
	private String key = "YOUR_AES_KEY_16B";
	private String iv = "dumdiwomsndwid14";

	private AesCrypto() {}

	/**
	 * Creates the instance on the first call and hands back that same object on every later call.
	 */
	public static AesCrypto getInstance() {
		if (instance == null)
			instance = new AesCrypto();
		return instance;
	}
	
    public String encrypt(String strIn) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] raw = key.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
        // The input is encoded as UTF-8 and padded up to a multiple of 16 bytes, so 5 bytes of
        // text give 16 bytes of ciphertext and exactly 16 bytes give 32.
        byte[] encrypted = cipher.doFinal(strIn.getBytes("utf-8"));
        // MIME encoding breaks the output into lines of at most 76 characters separated by "\n",
        // so 96 bytes of ciphertext (128 Base64 characters) become a 76-character line and a
        // 52-character line; the MIME decoder in decrypt skips those breaks.
        return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encrypted);
    }

    public String decrypt(String strIn) throws Exception {
        String strOut = null;
        try {
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] encrypted = Base64.getMimeDecoder().decode(strIn);
            byte[] original = cipher.doFinal(encrypted);
            strOut = new String(original, "utf-8");
        } catch (Exception e) {}
        // Stays null when any step throws, such as bad Base64 or bad padding, because the
        // exception is caught and discarded.
        return strOut;
    }
}
