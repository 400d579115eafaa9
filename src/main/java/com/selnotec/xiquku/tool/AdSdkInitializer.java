/*
 * Starts the ad SDK at most once per process. init builds a config from the app ID string
 * resource, passes it to TTAdSdk.init, then calls TTAdSdk.start with a callback whose success and
 * failure bodies are empty, and finally sets a static flag so later calls skip all of these steps.
 * getAdManager returns the SDK's manager directly.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.selnotec.xiquku.R;

public class AdSdkInitializer {

    /**
     * Set only after both SDK calls return, so an exception from either leaves it false and the
     * next init call tries again.
     */
    private static boolean initialized;

    public static TTAdManager getAdManager() {
        return TTAdSdk.getAdManager();
    }

    private static TTAdConfig buildConfig(Context context) {
        return new TTAdConfig.Builder()
                .appId(context.getResources().getString(R.string.csj_appid))
                .allowShowNotify(true)
                .directDownloadNetworkType(4, 3, 5, 6)
                .supportMultiProcess(false)
                .customController(new AdCustomController())
                .build();
    }


    public static void init(Context context) {
        doInit(context);
    }

    private static void doInit(Context context) {
        if (!initialized) {
            TTAdSdk.init(context, buildConfig(context));
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                }

                @Override
                public void fail(int code, String msg) {

                }
            });

            initialized = true;
        }
    }
}
