/*
 * Plain stand-in for com.qq.e.comm.managers.setting.GlobalSetting of the GDT (Tencent
 * Youlianghui) ad SDK, which no public repository serves: SDK-wide switches.
 */
package com.qq.e.comm.managers.setting;

public final class GlobalSetting {

    private static boolean collectAppInstallStatus = true;

    private GlobalSetting() {
    }

    public static void setEnableCollectAppInstallStatus(boolean enable) {
        collectAppInstallStatus = enable;
    }
}
