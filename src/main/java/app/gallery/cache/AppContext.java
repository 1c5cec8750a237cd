/*
 * Holds one application Context, set by the first init call, from which the disk cache opens its
 * shared preferences under a fixed name.
 */
package app.gallery.cache;

import android.content.Context;

public class AppContext {
    static final AppContext instance = new AppContext();
    Context context;

    private AppContext() {
    }

    public synchronized static void init(Context context) {
        if (instance.context == null) {
            // Keeps the application context rather than the one passed in, and later init calls
            // leave it unchanged.
            instance.context = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        return instance.context;
    }

    public static String getPrefsName() {
        return "gallery";
    }
}
