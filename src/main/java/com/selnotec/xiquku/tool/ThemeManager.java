/*
 * Stores the chosen theme number in the private "multiple_theme" preferences under
 * "theme_current". THEME_3 is returned when nothing has been saved, and isDefaultTheme compares
 * against that value.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class ThemeManager {

    private static final String KEY_THEME_CURRENT = "theme_current";
    public static final int THEME_12 = 12;
    public static final int THEME_11 = 11;
    public static final int THEME_10 = 10;
    public static final int THEME_9 = 9;
    public static final int THEME_8 = 8;
    public static final int THEME_7 = 7;
    public static final int THEME_6 = 6;
    public static final int THEME_5 = 5;
    public static final int THEME_4 = 4;
    public static final int THEME_3 = 3;
    public static final int THEME_2 = 2;
    public static final int THEME_1 = 1;

    public static boolean isDefaultTheme(Context context) {
        return getTheme(context) == THEME_3;
    }

    public static SharedPreferences getThemePreferences(Context context) {
        return context.getSharedPreferences("multiple_theme", Context.MODE_PRIVATE);
    }

    public static void setTheme(Context context, int theme) {
        // Any int is stored without a check against THEME_1..THEME_12. commit() writes
        // synchronously, so a getTheme call right after sees the new value.
        getThemePreferences(context).edit().putInt(KEY_THEME_CURRENT, theme).commit();
    }

    public static int getTheme(Context context) {
        return getThemePreferences(context).getInt(KEY_THEME_CURRENT, THEME_3);
    }
}
