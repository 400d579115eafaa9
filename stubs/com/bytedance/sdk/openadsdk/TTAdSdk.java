/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTAdSdk of the CSJ (Pangle) ad SDK, which no
 * public repository serves. It keeps the config, answers start() on the main thread, and hands out
 * a TTAdManager whose every ad load answers "no ad".
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {

    private static TTAdConfig config;
    private static final TTAdManager adManager = new TTAdManager();

    private TTAdSdk() {
    }

    public static void init(Context context, TTAdConfig adConfig) {
        config = adConfig;
    }

    /** Succeeds once init has been given a config, fails otherwise; answered on the main thread. */
    public static void start(final Callback callback) {
        final boolean ready = config != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    callback.success();
                } else {
                    callback.fail(4000, "TTAdSdk.init was not called");
                }
            }
        });
    }

    public static TTAdManager getAdManager() {
        return adManager;
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }
}
