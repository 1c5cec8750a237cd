/*
 * Static boolean get and put over the "app_prefs" preferences file of the application context.
 */
package com.zenvevio.glass.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppProperties;

/**
 * The app's own flags (tips not to show again, first-run notes), kept in the application's
 * preferences.
 */
public class AppPrefs {
    private static SharedPreferences prefs() {
        return AppProperties.getInstance().getContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns defValue for a key that has never been written.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply saves in the background, yet a getBoolean right afterwards already sees the new
        // value.
        prefs().edit().putBoolean(key, value).apply();
    }
}
