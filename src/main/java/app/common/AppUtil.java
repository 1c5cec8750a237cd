/*
 * Static helpers for UI and device details: hiding or toggling the soft keyboard, shortening a
 * build version string, and converting dp to pixels with the density stored in AppProperties. They
 * also compare the device manufacturer against one name and wrap a nullable value as an Rx
 * Observable. Each method stands alone, but dpToPx needs AppProperties.init to have run, or
 * getInstance throws.
 */
package app.common;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.Logger;
import rx.Observable;

public class AppUtil {
    private static final String TAG = "AppUtil";

    public static void hideSoftKeyboard(@Nullable final Context context, @Nullable final View mainLayout) {
        // A null context or view makes the keyboard helpers return silently without logging.
        if (context == null || mainLayout == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
        } else {
            Logger.warn(TAG, "can't get InputMethodManager");
        }
    }

    public static void toggleSoftKeyboard(@Nullable final Context context, @Nullable final View mainLayout) {
        if (context == null || mainLayout == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // This toggles rather than hides, with HIDE_NOT_ALWAYS as the hide flag, so the view
            // is only null-checked and never used to pick a window.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            Logger.warn(TAG, "can't get InputMethodManager");
        }
    }

    // simplify app version name: 2.v180621.17713 -> 18.6.21.17713
    public static String simplifyVersion(String  origin) {
        // The whole string must match. Groups 1 to 3 are the three two-digit pairs after ".v",
        // parsed as ints to drop leading zeros, so 06 becomes 6. Group 4 is the trailing digits,
        // kept as text.
        Pattern p = Pattern.compile("[\\sa-z0-9A-Z]*\\.v([0-9]{2})([0-9]{2})([0-9]{2})\\.([0-9]*)");
        Matcher m = p.matcher(origin);
        if (!m.matches()) {
            return origin;
        }
        try {
            return String.format(Locale.US, "%d.%d.%d.%s",
                    Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    m.group(4));
        } catch (Exception e) {
            Logger.warn(TAG, "can't simply version. " + e.getMessage());
            return origin;
        }
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the cast rounds positive results to nearest, e.g. 3dp at density 1.5
        // gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * AppProperties.getInstance().getDensity() + 0.5f);
    }

    public static boolean isXiaomi() {
        try {
            return Build.MANUFACTURER.equals("Xiaomi");
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Phones that cannot keep Wi-Fi on while their hotspot is up (Xiaomi) must leave Wi-Fi first.
     */
    public static boolean shouldCloseWifiBeforeConnect() {
        return isXiaomi();
    }

    public static <T> Observable<T> toObservable(@Nullable T value) {
        // Null becomes a stream that completes without emitting, so subscribers never receive a
        // null item.
        return value == null ? Observable.<T>empty() : Observable.just(value);
    }
}
