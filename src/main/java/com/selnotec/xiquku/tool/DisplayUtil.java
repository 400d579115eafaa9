/*
 * Provides static helpers used across the app: network and storage checks, string trimming, phone
 * masking and validation, dp/sp conversion, package version and signature lookup, and request URL
 * building. buildRequestUrl ties several of them together. It gathers the signing-certificate MD5,
 * version code, version name and channel, appends the caller's parameters, encodes the whole query
 * with ParamEncoder and prefixes the base address from resources. decryptReply is the reverse path
 * for server text: Base64-decode, then AES-decrypt with a key from string resources.
 * getDisplayMetrics, dipToPx and spToPx read CoreApplication.appContext, which must be set before
 * they run.
 */
package com.selnotec.xiquku.tool;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DisplayUtil {
	
    /**
     * Public mutable value starting at 0. Nothing in this class reads or changes it.
     */
    public static  int playingId=0;

    /**
     * Eleven digits: a 1, then a digit from 3 to 9, then nine more digits. E.g. 13812345678
     * matches and 12812345678 does not.
     */
    private static final String PHONE_REGEX = "^1(3[0-9]|4[0-9]|5[0-9]|6[0-9]|7[0-9]|8[0-9]|9[0-9])\\d{8}$";
    /**
     * Gives a 12-digit number in device-local time, which getCurrentTimestamp turns into a long.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyyMMddHHmm");

    @SuppressLint("MissingPermission")
    public static int getNetworkType(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Returns -1 when there is no connected network or the type is neither Wi-Fi nor mobile, 2
        // for Wi-Fi and 1 for mobile.
        if (networkInfo == null || !networkInfo.isConnected()) {
            return -1;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }

        return -1;

    }

    public static String getSdcardAvailableSize(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            StatFs status = new StatFs(file.getPath());
            // Free bytes are available blocks times block size, both longs, then turned into a
            // readable size by Formatter. When storage is not mounted, a literal message is
            // returned instead of a size.
            long memorySize = status.getAvailableBlocksLong()
                    * status.getBlockSizeLong();
            return Formatter.formatFileSize(context, memorySize);
        } else {
            return "sdcard unable!";
        }
    }

    public static String toTrimmedString(Object str) {
        String result = "";
        if (str == null)
            return result;

        // The argument is cast to String, so a non-String object throws ClassCastException. Null
        // or blank gives "".
        if (((String) str).trim().length() == 0)
            return result;

        result = ((String) str).trim();

        return result;
    }

    /**
     * 隐藏手机号中间四位
     */
    public static String maskPhone(String value) {
        value = trimToEmpty(value);
        // Masks the middle four digits of each 11-digit run: 13812345678 becomes 138****5678. The
        // pattern is unanchored, so every such run in longer text is masked. Input with fewer
        // digits comes back only trimmed.
        value = value.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        return value;
    }

    public static boolean isEmpty(String str) {
        return trimToEmpty(str).equals("");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * 手机号码格式检查
     */
    public static boolean isPhoneNumber(String value) {
        Pattern p = Pattern.compile(PHONE_REGEX);
        // matches() needs the whole string to fit, so surrounding spaces fail. A null value throws
        // NullPointerException.
        Matcher m = p.matcher(value);
        return m.matches();
    }

    public static boolean containsText(String source, String target) {
        // Both sides are trimmed. A null or blank target becomes "", which matches any non-blank
        // source. A blank source always gives false.
        return isNotEmpty(source)
                && trimToEmpty(source).indexOf(trimToEmpty(target)) > -1;
    }

    public static String decryptReply(Context context, String reply) {
        if (isEmpty(reply)) {
            return "";
        }

        // The reply is Base64 text. It is decoded first, then decrypted with the aeskey string
        // resource.
        return AesUtil.decrypt(Base64Util.decodeString(reply),
                context.getResources().getString(R.string.aeskey));
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isSupported() {
        return true;
    }
    
    public static boolean isLandscape(@NonNull Context context) {

        final Resources resources = context.getResources();

        return resources.getConfiguration() != null
                && resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    }

    public static String getSdcardUsedSize(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();

            StatFs status = new StatFs(file.getPath());
            // The subtraction is done in int, then widened to long before the multiply by block
            // size, so the product does not overflow.
            long memorySize = status.getBlockCount() - status.getAvailableBlocks();
            memorySize*=status.getBlockSize();
            return Formatter.formatFileSize(context, memorySize);
        } else {
            return "sdcard unable!";
        }
    }
    
    /**
     * Null, empty and whitespace-only input give "", and anything else its trimmed form. isEmpty,
     * isNotEmpty, maskPhone and containsText all rely on this.
     */
    public static String trimToEmpty(String str) {
        String result = "";
        if (str == null)
            return result;

        if (str.trim().length() == 0)
            return result;

        result = str.trim();

        return result;
    }

    /**
     * Turns a plain-text introduction back into HTML for Html.fromHtml: each non-blank line becomes
     * an indented paragraph ending in a line break, the way the privacy text is laid out.
     */
    public static String formatIntroduction(String text) {
        StringBuilder html = new StringBuilder();
        // Each kept line is HTML-escaped, so markup in the text shows literally. Blank lines are
        // dropped rather than kept as gaps, so "a\n\nb" gives two paragraphs.
        for (String line : trimToEmpty(text).split("\n")) {
            if (line.trim().length() == 0)
                continue;
            html.append("&nbsp;&nbsp;&nbsp;&nbsp;")
                    .append(android.text.TextUtils.htmlEncode(line.trim()))
                    .append("<br/>");
        }
        return html.toString();
    }

    /**
     * The plain-text introduction as display text: each non-blank line indented by two ideographic
     * spaces, one line per paragraph. Null gives "".
     */
    public static String toLyricText(String text) {
        StringBuilder lines = new StringBuilder();
        for (String line : trimToEmpty(text).split("\n")) {
            if (line.trim().length() == 0)
                continue;
            // The separator goes only between kept lines, so there is never a trailing newline.
            if (lines.length() > 0)
                lines.append("\n");
            lines.append("\u3000\u3000").append(line.trim());
        }
        return lines.toString();
    }

    public static long getVersionCode(Context context) {
        long versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Applicable only from API Version 28
                versionCode = packageInfo.getLongVersionCode();
            } else {
                // Applicable only before API Version 28
                versionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            // Any lookup failure leaves versionCode at 0, which buildRequestUrl then sends.
            e.printStackTrace();
        }
        return versionCode;
    }


    public static DisplayMetrics getDisplayMetrics() {
        return CoreApplication.appContext.getResources()
                .getDisplayMetrics();
    }

    public static float dipToPx(float dip) {
        DisplayMetrics metrics = getDisplayMetrics();
        final float scale = metrics.density;
        // Not rounded: 200 dp at density 3.0 gives 600.0 px. This is the threshold
        // SoftKeyboardListener uses.
        return dip * scale;
    }

    public static int dpToPx(Context context,int dp) {
        // The cast truncates the float from applyDimension, so 3 dp at density 1.5 gives 4, not
        // 4.5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int spToPx(float spValue) {
        final float fontScale = getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 14 sp at scale
        // 2.0 gives 28, and at 1.3 gives 18.2 + 0.5, truncated to 18.
        return (int) (spValue * fontScale + 0.5f);
    }

    public static String getRootDir(Context context) {
        return context.getResources().getString(R.string.xiqurootdir);
    }

    public static String getAudioDir(Context context) {
        return context.getResources().getString(R.string.xiquaudiodir);
    }

    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null || closeables.length == 0) {
            return;
        }

        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    // Each closeable is closed on its own, so an IOException from one is printed
                    // and the rest still close. Only IOException is caught.
                    closeable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 计算MD5并转为十六进制字符串
     *
     *
     * return String
     */
    private static String md5(byte[] data) {
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(data);
            byte[] md5Bytes = md5.digest();

            for (int i = 0; i < md5Bytes.length; i++) {
                // Each byte is masked to 0..255 and written as two hex digits, padding single
                // digits with 0, so a full result is 32 characters. If the digest cannot be
                // computed, the result is "".
                if (Integer.toHexString(0xFF & md5Bytes[i]).length() == 1) {
                    hexString.append("0").append(
                            Integer.toHexString(0xFF & md5Bytes[i]));
                } else {
                    hexString.append(Integer.toHexString(0xFF & md5Bytes[i]));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexString.toString();
    }


    private static String getSignatureMd5(Context context) {
        String msg = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed. A package-not-found error returns "".
            return md5(packageInfo.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static String getWebDir(Context mContext) {
        return mContext.getResources().getString(R.string.webdir);
    }


    public static String getDisclaimerUrl(Context mContext) {
        // The webdir resource must end with a separator, because page names are appended directly.
        return getWebDir(mContext) + "mianze.html";
    }

    public static String getUserAgreementUrl(Context mContext) {
        return getWebDir(mContext) + "yhxy_xqk.html";
    }

    public static String getPrivacyUrl(Context mContext) {
        return getWebDir(mContext) + "ystk_xqk.html";
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(40);
        // Only up to 40 running services are fetched and checked. The match compares the full
        // class name exactly.
        if (!(serviceList != null && serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {

            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static String buildRequestUrl(Context mContext, String params) {
        StringBuffer buffer = new StringBuffer();
        // Parameter order is asn (signature MD5), curVersionCode, curVersionName and qudao
        // (channel), then params appended as they are. A non-empty params should therefore begin
        // with "&".
        buffer.append("asn=" + getSignatureMd5(mContext));

        final long versionCode = getVersionCode(mContext);
        final String versionName = getVersionName(mContext);

        String channel = getChannel(mContext);
        // getChannel can return null. trimToEmpty turns that into an empty qudao value.
        channel = trimToEmpty(channel);

        // append the version info
        buffer.append("&curVersionCode=").append(versionCode);
        buffer.append("&curVersionName=").append(versionName);
        buffer.append("&qudao=").append(channel);

        if (!isEmpty(params)) {
            buffer.append(params);
        }

        // The whole query is encoded as one value and sent as reqpara after the sbase address.
        params = ParamEncoder.encode(buffer.toString());

        return mContext.getResources().getString(R.string.sbase)
                + "?reqpara=" + params;
    }


    public static int parseIntSafe(String source) {
        // Null, the literal text "null" and blank text give 0. Other non-numeric text throws
        // NumberFormatException.
        if (source == null || source.equals("null")
                || source.trim().length() == 0)
            return 0;

        return Integer.parseInt(source.trim());
    }

    /**
     * Unlike parseIntSafe, the text "null" is not special here and throws NumberFormatException.
     */
    public static long parseLongSafe(String source) {
        if (source == null || source.trim().length() == 0)
            return 0L;

        return Long.parseLong(source.trim());
    }

    public static int parseIntObject(Object str) {
        int result = 0;
        String string = toTrimmedString(str);
        // toTrimmedString never returns null, so this only catches blank input. Non-numeric text
        // still throws.
        if (string == null || string.trim().length() == 0)
            return result;

        result = Integer.parseInt(string.trim());
        return result;
    }

    public static String getChannel(Context context) {
        String channel = "down";
        if (context == null) {
            return channel;
        }
        String ret = channel;
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    // If the UMENG_CHANNEL key is absent, Bundle.getString returns null, so the
                    // result can be null. "down" is kept only when there is no context, package
                    // manager or metadata, or when the lookup throws.
                    ret = appInfo.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int randomInRange(int start, int end) {
        Random rand = new Random();
        // The result lies in [start, end), with end excluded: (1, 4) gives 1, 2 or 3. end must be
        // greater than start, or nextInt throws IllegalArgumentException.
        return start + rand.nextInt(end - start);
    }

    public static long getCurrentTimestamp() {
        // This is not epoch time. It is the current device-local time read as a yyyyMMddHHmm
        // number, so later minutes compare larger.
        return DisplayUtil.parseLongSafe(TIMESTAMP_FORMAT.format(new Date()));
    }

}
