/*
 * Holds two static byte helpers: computeDigest XORs a fixed byte sequence against a repeating key
 * and runs MD5 over the result, and toHex renders bytes as uppercase two-digit hex.
 */
package com.selnotec.xiquku.api;

import java.security.MessageDigest;

public class HexDigest {

    public static void computeDigest(String[] strings) {
        String hexKey = "3go8&$8*3*3h0k(2)2";
        byte[] keyBytes = hexKey.getBytes();
        byte[] inputBytes = "30101323".getBytes();
        final int keyLen = keyBytes.length;
        final int inputLen = inputBytes.length;

        for (int i = 0; i < inputLen; i++) {
            int byteX = inputBytes[i];
            // i % keyLen cycles through the key, so an input longer than the key wraps back to key
            // byte 0.
            inputBytes[i] = (byte) (byteX ^ keyBytes[i % keyLen]);
        }
        try {
            MessageDigest hashDigest = MessageDigest.getInstance("MD5");
            hashDigest.update(inputBytes);
            hashDigest.digest();
        } catch (Exception ex) {

        }
    }

    public static String toHex(byte[] buf) {
        StringBuffer strBuf = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xFF keeps negative bytes positive: byte -1 becomes 255 and prints "FF"
            // instead of "ffffffff".
            int j = (buf[i]) & 0xFF;
            String hex = Integer.toHexString(j);// 指将一个十进制整型数转化为十六进制数并返回。
            // Pads single digits so every byte yields two characters, such as 10 giving "0A".
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            strBuf.append(hex.toUpperCase());
        }
        return strBuf.toString();
    }
}
