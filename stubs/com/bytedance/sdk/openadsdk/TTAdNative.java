/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTAdNative of the CSJ (Pangle) ad SDK, which no
 * public repository serves. There is no ad network here: every load answers through the caller's
 * failure callback (splash: onSplashLoadFail, full-screen video: onError), posted to the main
 * thread as the real SDK does. It never reports a splash render success.
 */
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public class TTAdNative {

    /** The SDK's "no ad fill" code. */
    static final int NO_AD = 20001;

    TTAdNative() {
    }

    public void loadSplashAd(final AdSlot adSlot, final CSJSplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSplashLoadFail(new CSJAdError(NO_AD, "no ad for " + adSlot.getCodeId()));
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot adSlot, final FullScreenVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NO_AD, "no ad for " + adSlot.getCodeId());
            }
        });
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
