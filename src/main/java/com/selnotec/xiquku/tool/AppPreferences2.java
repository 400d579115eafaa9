/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. The constructor
 * stores the file handle in a static field, so the static accessors (youth mode, privacy prompt,
 * time code) work only after getInstance has run once. Every setter commits synchronously. Storing
 * the ad open config also parses it for an app download URL, and isTimeExpired compares the stored
 * time code against the current clock.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnotec.xiquku.CoreApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppPreferences2 {


    /**
     * Static, yet assigned in the private constructor; until the first getInstance call it is
     * null, and the static methods throw NullPointerException.
     */
    private static SharedPreferences prefs;
    private static AppPreferences2 instance;
    /**
     * Time codes are longs whose twelve decimal digits follow this pattern, from year down to
     * minute.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmm");

    private AppPreferences2(Context context) {
        prefs = context.getSharedPreferences("com.example.xiquku", Context.MODE_PRIVATE);
    }

    public static AppPreferences2 getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity; the first caller
            // creates the only instance.
            instance = new AppPreferences2(context.getApplicationContext());
        }
        return instance;
    }


    public static void setYoung(boolean isEnable) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("young", isEnable);
        // commit writes to disk before returning; its boolean result is dropped here, unlike in
        // setFontSize.
        editor.commit();
    }

    public static void setYoungPassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("youngpwd", password);
        editor.commit();
    }

    public static boolean isYoung() {
        return prefs.getBoolean("young", false);
    }

    public static String getYoungPassword() {
        return prefs.getString("youngpwd", "");
    }

    public static void setPrivacyPromptDue(boolean due) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("yinsi", due);
        editor.commit();
    }

    public static boolean isPrivacyPromptDue() {
        // Defaults to true: the privacy prompt is shown until the user agrees, which stores false.
        return prefs.getBoolean("yinsi", true);
    }

    public static void setTimeCode(long code) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("timecode", code);
        editor.commit();
    }

    public static long getTimeCode() {
        // 0 means never set, which isTimeExpired reports as expired.
        return prefs.getLong("timecode", 0);
    }

    public float getFontSize() {
        return prefs.getFloat("fontsize", 1f);
    }

    public boolean setFontSize(float size) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("fontsize", size);
        return editor.commit();
    }

    public void setUserId(String userid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("userid", userid);
        editor.commit();
    }

    public String getUserId() {
        return prefs.getString("userid", "0");
    }

    public void setGuestCoin(String coinNumber) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("guestcoin", coinNumber);
        editor.commit();
    }

    public String getGuestCoin() {
        return prefs.getString("guestcoin", "0");
    }

    public void setShowAd(boolean isShow) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isShowAd", isShow);
        editor.commit();
    }

    public boolean isShowAd() {
        return prefs.getBoolean("isShowAd", false);
    }

    //渠道是否为vivo或oppo
    public boolean isVivoOrOppo() {
        // isVivoOrOppoBrand and isVivoOrOppoDevice run this same exact, case-sensitive channel
        // comparison.
        return (CoreApplication.channel.equals("vivo") || CoreApplication.channel.equals("oppo"));
    }

    /**
     * Returns true when no time code is stored or the stored minute lies more than one hour in the
     * past, and false otherwise.
     */
    public boolean isTimeExpired() {
        try {
            long time = getTimeCode();
            if (time > 0) {
                Date myDate = timeFormat.parse(String.valueOf(time));
                // The limit is 3,600,000 ms; a code 90 minutes old gives 5,400,000 and counts as
                // expired, while one 30 minutes old gives 1,800,000 and does not.
                if (System.currentTimeMillis() - myDate.getTime() > 1 * 60 * 60 * 1000) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDownApkUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("downApkUrl", url);
        editor.commit();
    }

    public String getDownApkUrl() {
        return prefs.getString("downApkUrl", "");
    }

    public void setAdOpenConfig(String config) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("adOpenConfig", config);
        editor.commit();

        // Runs after every config write, so the stored download URL is replaced each time and
        // reset to empty when the config has no appDownUrl= entry.
        extractDownloadUrl(config);
    }

    //从配置中提取下载链接
    private void extractDownloadUrl(String adOpenConfig) {
        //获取下载链接
        String[] arr = adOpenConfig.split(";");
        String downApkUrl = "";
        for (String s : arr) {
            // Only the first appDownUrl= entry is used.
            if (DisplayUtil.trimToEmpty(s).startsWith("appDownUrl=")) {
                // Limit 2 keeps any = inside the URL: appDownUrl=a=b yields the value a=b. The
                // untrimmed entry is split, so leading spaces stay with the key part only.
                String[] url = s.split("=", 2);
                if (url.length == 2) {
                    downApkUrl = url[1];
                }
                break;
            }
        }
        setDownApkUrl(downApkUrl);
    }

    public String getAdOpenConfig() {
        return prefs.getString("adOpenConfig", "");
    }

    public boolean containsInAdOpenConfig(String key) {
        String config = getAdOpenConfig();
        // Plain substring test, so a key also matches inside longer entries; with no config stored
        // the text is empty and only an empty key matches. matchesAdOpenConfig has the same body.
        return config.contains(key);
    }

    //开关包含某个字段
    public boolean matchesAdOpenConfig(String content) {
        String config = getAdOpenConfig();
        return config.contains(content);
    }

    //渠道是否为vivo或oppo
    public boolean isVivoOrOppoBrand() {
        return (CoreApplication.channel.equals("vivo") || CoreApplication.channel.equals("oppo"));
    }

    //渠道是否为vivo或oppo
    public boolean isVivoOrOppoDevice() {
        return (CoreApplication.channel.equals("vivo") || CoreApplication.channel.equals("oppo"));
    }

    public void setMyCoin(String coinNumber) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mycoin", coinNumber);
        editor.commit();
    }

    public String getMyCoin() {
        return prefs.getString("mycoin", "0");
    }

    //华为广告
    public boolean canShowAdOnHuawei() {
        // Needs both the stored ad flag and the huawei channel.
        return (isShowAd() && CoreApplication.channel.equals("huawei"));
    }
}
