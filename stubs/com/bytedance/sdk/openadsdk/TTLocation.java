/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTLocation of the CSJ (Pangle) ad SDK, which no
 * public repository serves: a location the app may give the SDK (this app gives none).
 */
package com.bytedance.sdk.openadsdk;

public class TTLocation {
}
