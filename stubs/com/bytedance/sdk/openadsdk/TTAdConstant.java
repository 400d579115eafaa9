/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTAdConstant of the CSJ (Pangle) ad SDK, which no
 * public repository serves: the constants the app passes to ad requests.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {

    public static final int VERTICAL = 1;

    private TTAdConstant() {
    }

    /** The scene a full-screen ad is shown in. */
    public enum RitScenes {
        GAME_GIFT_BONUS
    }
}
