/*
 * Converts between bytes and Base64 text through Apache Commons Codec. The byte methods treat the
 * Base64 text as UTF-8, while the String helpers encode and decode the plain text with the
 * platform default charset and turn any exception into null.
 */
package com.selnotec.xiquku.tool;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {

    public Base64Util() {
        super();
    }


    /**
     * Base64 编码
     *
     * @param bstr
     * @return String
     */
    public static String encode(byte[] bstr) {
        try {
            return new String(Base64.encodeBase64(bstr), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Base64 解码
     *
     * @param str
     * @return byte[]
     */
    public static byte[] decodeBase64Bytes(String str) {
        try {
            return Base64.decodeBase64(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String encodeString(String code) {
        try {
            // A null argument throws here and returns null; a round trip with decodeString depends
            // on both sides using the same default charset.
            return encode(code.getBytes());
        } catch (Exception e) {
            return null;
        }
    }

    public static String decodeString(String code) {
        try {
            return new String(decodeBase64Bytes(code));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Round-trips the text xxx through encodeString and decodeString, calling the static methods
     * through an instance.
     */
    public static void demo(String[] args) throws Exception {
        Base64Util base = new Base64Util();
        String test = "xxx";
        String str = base.encodeString(test);
        test = base.decodeString(str);
    }

}
