/*
 * A process-wide helper that reads and writes Settings.System string values through the
 * application's content resolver.
 */
package settings;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads and writes strings in Settings.System (needs WRITE_SETTINGS to write).
 */
public final class SystemSettingsHelper {
    private static SystemSettingsHelper instance;
    private final Context context;

    private SystemSettingsHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The first context passed creates the instance and only its application context is kept, so
     * the contexts of later callers are ignored.
     */
    public static synchronized SystemSettingsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SystemSettingsHelper(context);
        }
        return instance;
    }

    /**
     * Returns the result of Settings.System.putString, which is true when the value was stored.
     */
    public boolean putString(String key, String value) {
        return Settings.System.putString(context.getContentResolver(), key, value);
    }

    public String getString(String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }
}
