/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.CSJAdError of the CSJ (Pangle) ad SDK, which no
 * public repository serves: the code and message of a failed splash load.
 */
package com.bytedance.sdk.openadsdk;

public class CSJAdError {

    private final int code;
    private final String msg;

    public CSJAdError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
