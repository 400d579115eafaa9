/*
 * Plain stand-in for com.qq.e.ads.interstitial2.UnifiedInterstitialAD of the GDT (Tencent
 * Youlianghui) ad SDK, which no public repository serves. There is no ad network here: loadAD
 * answers onNoAD, posted to the main thread as the real SDK does, so no ad is ever shown.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {

    /** The SDK's "no ad fill" code. */
    private static final int NO_AD = 5004;

    private final String posId;
    private final UnifiedInterstitialADListener listener;
    private VideoOption videoOption;

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void setVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad for " + posId));
            }
        });
    }

    /** Shows the loaded ad; nothing is ever loaded here, so there is nothing to show. */
    public void show() {
    }
}
