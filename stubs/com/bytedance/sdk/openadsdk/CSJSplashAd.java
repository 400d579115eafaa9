/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.CSJSplashAd of the CSJ (Pangle) ad SDK, which no
 * public repository serves: a loaded splash ad. The stand-in's loads never deliver one.
 */
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public interface CSJSplashAd {

    void showSplashView(ViewGroup container);

    void setSplashAdListener(SplashAdListener listener);

    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }
}
