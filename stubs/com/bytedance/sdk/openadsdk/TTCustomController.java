/*
 * Plain stand-in for com.bytedance.sdk.openadsdk.TTCustomController of the CSJ (Pangle) ad SDK,
 * which no public repository serves: the app's answers to what device data the SDK may read.
 */
package com.bytedance.sdk.openadsdk;

public abstract class TTCustomController {

    public abstract boolean isCanUseLocation();

    public abstract TTLocation getTTLocation();

    public abstract boolean isCanUsePhoneState();

    public abstract String getDevImei();

    public abstract boolean isCanUseWifiState();

    public abstract boolean isCanUseWriteExternal();

    public abstract String getDevOaid();

    public abstract boolean alist();

    public abstract boolean isCanUseAndroidId();

    public abstract boolean isCanUsePermissionRecordAudio();
}
