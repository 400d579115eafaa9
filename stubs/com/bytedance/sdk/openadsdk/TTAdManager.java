/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTAdManager of the CSJ (Pangle) ad SDK, which no
 * public repository serves: makes the ad loaders (TTAdNative), which answer every load "no ad".
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
