package com.selnotec.xiquku.tool;

import org.apache.commons.codec.binary.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The request coding of the content protocol: the whole query text goes as reqpara, URL-safe
 * Base64 (no padding) of its UTF-8 bytes, so it needs no further escaping in the URL.
 */
public class ParamEncoder {

    public static String encode(String params) {
        // The URL-safe alphabet uses - and _ for + and /; 3 input bytes give 4 characters.
        return Base64.encodeBase64URLSafeString(params.getBytes(StandardCharsets.UTF_8));
    }
}
