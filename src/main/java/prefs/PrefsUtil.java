/*
 * Static accessors for the "iot_prefs" preferences file, private to the app, looked up through the
 * app context on every call.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.common.AppProperties;

/**
 * Settings of the update and messaging service (reconnect flag, last version check), kept in
 * their own preferences file.
 */
public class PrefsUtil {
    private static SharedPreferences prefs() {
        // Requires AppProperties to hold a context already; the file is created on first access.
        return AppProperties.getInstance().getContext().getSharedPreferences("iot_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // getLong right after sees the new value.
        prefs().edit().putLong(key, value).apply();
    }
}
