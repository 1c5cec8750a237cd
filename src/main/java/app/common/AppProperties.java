/*
 * Holds process-wide display and app facts in one instance that init builds and getInstance hands
 * out. getInstance throws until init has run, and a later init replaces the instance. The
 * constructor reads the pixel size of the window manager's default display and the resources'
 * density once. Every later getter returns those captured values or forwards to the stored
 * Context.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.util.ColorHelper;
import app.util.ScreenSize;

public class AppProperties {
    /**
     * The static field keeps the Context passed to init for as long as the class is loaded; the
     * suppression covers lint's warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppProperties instance = null;
    private final Context context;
    private final float density;
    private final ScreenSize screenSize;
    private final String appName;

    public static AppProperties getInstance() {
        if (instance != null) {
            return instance;
        } else {
            throw new RuntimeException("Please init AppProperties first!");
        }
    }

    public static void init(Context context, String appName) {
        instance = new AppProperties(context, appName);
    }

    private AppProperties(Context context, String appName) {
        this.context = context;
        DisplayMetrics metrics = new DisplayMetrics();
        // Width and height are taken once at construction and kept in final fields, so they are
        // never refreshed afterwards.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        this.screenSize = new ScreenSize(metrics.widthPixels, metrics.heightPixels);
        this.density = context.getResources().getDisplayMetrics().density;
        this.appName = appName;
    }

    public Context getContext() {
        return context;
    }

    @ColorInt
    public int getColor(@ColorRes int id) {
        return ColorHelper.getColor(context, id);
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public float getDensity() {
        return density;
    }

    public ScreenSize getScreenSize() {
        return screenSize;
    }
}
