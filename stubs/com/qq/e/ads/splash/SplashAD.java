/*
 * Plain stand-in for com.qq.e.ads.splash.SplashAD of the GDT (Tencent Youlianghui) ad SDK, which
 * no public repository serves. There is no ad network here: fetchAdOnly answers onNoAD, posted to
 * the main thread as the real SDK does, so no ad is ever loaded or shown.
 */
package com.qq.e.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    /** The SDK's "no ad fill" code. */
    private static final int NO_AD = 5004;

    private final String posId;
    private final SplashADListener listener;

    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad for " + posId));
            }
        });
    }

    /** Shows the loaded ad; nothing is ever loaded here, so there is nothing to show. */
    public void showAd(ViewGroup container) {
    }
}
