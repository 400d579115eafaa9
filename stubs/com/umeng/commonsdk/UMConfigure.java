/*
 * Plain stand-in for com.umeng.commonsdk.UMConfigure of the Umeng analytics SDK, which no public
 * repository serves. It only keeps the settings it is given; nothing is collected or sent.
 */
package com.umeng.commonsdk;

import android.content.Context;

public final class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;
    private static int deviceType;

    private UMConfigure() {
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
    }

    public static void init(Context context, int type, String pushSecret) {
        deviceType = type;
    }
}
