/*
 * Wraps the default SharedPreferences in a lazily created singleton that records when the app last
 * exited on an error and reads the stored theme. The store sits in a static field, so every getter
 * reads the same preferences.
 */
package com.selnotec.xiquku.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 简单封装后的SharedPreferences，通过构造函数传入ApplicationContext.
 */
public final class AppPreferences {

    private static final String THEME_PREFERENCE_KEY = "theme_preference";

    private static AppPreferences instance;

    private static SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static final AppPreferences getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold the caller's
            // Activity.
            instance = new AppPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public long getLastErrorExitTime() {
        // Returns 0 when no error exit has been recorded.
        return prefs.getLong("last_err_exit", 0);
    }


    public void recordErrorExit() {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_err_exit", System.currentTimeMillis());
        editor.commit();
    }

    public String getThemePreference() {
        return prefs.getString(THEME_PREFERENCE_KEY, "light");
    }
}
