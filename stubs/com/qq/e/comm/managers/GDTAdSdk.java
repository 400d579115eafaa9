/*
 * Plain stand-in for com.qq.e.comm.managers.GDTAdSdk of the GDT (Tencent Youlianghui) ad SDK,
 * which no public repository serves. It keeps the app id and answers start() on the main thread;
 * the ad classes of this stand-in answer every load "no ad".
 */
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {

    private static String appId;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    /** Succeeds once initWithoutStart has been given an app id, fails otherwise. */
    public static void start(final OnStartListener listener) {
        final boolean ready = appId != null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    listener.onStartSuccess();
                } else {
                    listener.onStartFailed(new IllegalStateException("GDTAdSdk.initWithoutStart was not called"));
                }
            }
        });
    }

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }
}
