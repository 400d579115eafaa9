/*
 * Tells the ad SDK, through its TTCustomController hooks, which device data it may use: Wi-Fi
 * state is allowed, while phone state, external storage writes, location, Android ID, audio
 * recording and alist are all answered false. IMEI, OAID and location are handed back as null.
 */
package com.selnotec.xiquku.tool;

import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTLocation;

public class AdCustomController extends TTCustomController {
    @Override
    public boolean isCanUseWifiState() {
        return true;
    }

    @Override
    public boolean alist() {
        return false;
    }

    @Override
    public String getDevImei() {
        return null;
    }

    @Override
    public String getDevOaid() {
        return null;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return false;
    }  

    @Override
    public boolean isCanUseWriteExternal() {
        return false;
    }

    // 不能定位
    @Override
    public boolean isCanUseLocation() {
        return false;
    }

    @Override
    public TTLocation getTTLocation() {
        // Returns null along with the false from isCanUseLocation, so the SDK gets no position
        // from either hook.
        return null;
    }

    @Override
    public boolean isCanUseAndroidId() {
        return false;
    }

    @Override
    public boolean isCanUsePermissionRecordAudio() {
        return false;
    }
}
