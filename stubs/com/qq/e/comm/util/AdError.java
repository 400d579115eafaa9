/*
 * Plain stand-in for com.qq.e.comm.util.AdError of the GDT (Tencent Youlianghui) ad SDK, which no
 * public repository serves: the code and message of a failed ad load.
 */
package com.qq.e.comm.util;

public class AdError {

    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
