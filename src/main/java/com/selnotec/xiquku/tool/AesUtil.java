package com.selnotec.xiquku.tool;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reply cipher of the content protocol: the reply text is the uppercase hex (HexDigest.toHex)
 * of AES/ECB/PKCS5Padding over the UTF-8 plaintext, the key being the bytes of R.string.aeskey.
 */
public class AesUtil {

    /**
     * Turns the hex cipher text back into the plaintext; null (not an exception) for a null, odd or
     * non-hex text, a wrong key or bad padding.
     */
    public static String decrypt(String cipherText, String key) {
        try {
            // Each byte takes two hex digits, so an odd length cannot decode; 32 characters give
            // 16 bytes.
            if (cipherText.length() % 2 != 0) {
                return null;
            }
            byte[] data = new byte[cipherText.length() / 2];
            for (int i = 0; i < data.length; i++) {
                // A pair like "FF" parses to 255 and casts to byte -1; a non-hex pair throws into
                // the catch.
                data[i] = (byte) Integer.parseInt(cipherText.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key's UTF-8 bytes must number 16, 24 or 32, or init throws and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
