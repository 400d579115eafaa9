/*
 * Each method accepts a key and a value and discards them, so calls have no effect.
 */
package com.selnotec.xiquku.tool;

//埋点上报，当前均为空实现
public class EventTracker {

    public static void trackScreen(String key, String value) {
    }

    public static void logEvent(String key, String value) {
    }

    public static void trackEvent(String key, String value) {
    }
}
