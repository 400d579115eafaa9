package com.selnotec.xiquku.tool;

import android.content.Context;

import com.selnotec.xiquku.proxy.utils.ProxyServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers the callers need beyond DisplayUtil's: a String to int that never throws, URL
 * encoding of a query value, and the play URL of a track.
 */
public class StringUtils {

    /**
     * The int value of {@code str}, or 0 when it is null, blank or not a number.
     */
    public static int toInt(String str) {
        if (str == null) {
            return 0;
        }
        try {
            // Trimmed first, so " 42 " gives 42; an overflowing value such as "9999999999" also
            // gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * {@code str} URL-encoded as UTF-8, for a query parameter value.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            return str;
        }
    }

    /**
     * The URL the player opens for a track's data path: the stream goes through MediaService's local
     * relay (ProxyServer) while it listens, else straight to the path.
     */
    public static String buildPlayUrl(String path, Context context) {
        // A port of 0 or less means the relay is not listening; only http and https paths go
        // through it.
        if (ProxyServer.port > 0 && path.startsWith("http")) {
            return "http://127.0.0.1:" + ProxyServer.port + "/" + path;
        }
        return path;
    }
}
