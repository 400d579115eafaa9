/*
 * Scales sizes laid out for a 1080×1920 design to the current screen. The constructor measures the
 * display into static screenWidth, screenHeight and statusBarHeight, always as portrait width and
 * height with the status bar removed. scaleWidth and scaleHeight then scale a design size by these
 * values. getInstance keeps one shared instance, but the measurements are static and shared by any
 * instance.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreenAdapter {

    public static final float DESIGN_WIDTH = 1080;
    public static final float DESIGN_HEIGHT = 1920;

    public static float screenWidth = 0;
    public static float screenHeight = 0;
    public static float statusBarHeight = 0;

    public static ScreenAdapter instance;

    public static ScreenAdapter getInstance(Context context) {
        if (instance == null)
            instance = new ScreenAdapter(context);
        return instance;
    }

    public ScreenAdapter(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Measures only while a dimension is still 0, so later instances reuse the first
        // measurements, even after rotation.
        if (screenWidth == 0 || screenHeight == 0) {
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            //系统状态栏高度
            statusBarHeight = getStatusBarHeight(context);
            // In landscape the sides are swapped so that screenWidth is always the shorter side.
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                //横屏
                screenWidth = displayMetrics.heightPixels;
                screenHeight = displayMetrics.widthPixels - statusBarHeight;
            } else {
                screenWidth = displayMetrics.widthPixels;
                screenHeight = displayMetrics.heightPixels - statusBarHeight;
            }
        }
    }

    /**
     * 根据当前的屏幕适配即将要生成的界面
     */
    public int scaleWidth(int designSize) {
        // E.g. a design size of 540 on a 720-px-wide screen gives 540 × 720 / 1080 = 360.
        return Math.round(designSize * screenWidth / DESIGN_WIDTH);
    }

    public int scaleHeight(int designSize) {
        // Divides by the design height minus the measured status bar, to match screenHeight, which
        // also excludes it.
        return Math.round(designSize * screenHeight / (DESIGN_HEIGHT - statusBarHeight));
    }

    //根据反射的原理获取特定dimen id 的值
    public final int getSystemDimen(Context context, String className, String identifier, int defaultVal) {
        try {
            Class<?> dimenClass = Class.forName(className);
            Field field = dimenClass.getField(identifier);
            Object dimens = dimenClass.newInstance();
            int id = Integer.parseInt(field.get(dimens).toString());
            return context.getResources().getDimensionPixelSize(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultVal;
    }

    // 获取状态栏高度
    public final int getStatusBarHeight(Context context) {
        // Falls back to 48 px when the reflective lookup fails.
        return getSystemDimen(context, "com.android.internal.R$dimen", "system_bar_height", 48);
    }
}
