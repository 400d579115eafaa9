/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTAdLoadType of the CSJ (Pangle) ad SDK, which no
 * public repository serves: whether an ad is loaded to show now.
 */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
