/*
 * Thin static wrappers over the support library's ContextCompat and ResourcesCompat resource
 * look-ups.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;

/**
 * Colour and drawable look-ups by resource id, the same on every API level.
 */
public class ColorHelper {
    @ColorInt
    public static int getColor(Context context, int id) {
        // Throws Resources.NotFoundException when the id names no colour resource.
        return ContextCompat.getColor(context, id);
    }

    public static Drawable getDrawable(Context context, int id) {
        // ContextCompat marks this result as nullable, so callers should be ready for null.
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * The colour as the given theme states it, so theme-dependent colour lists resolve.
     */
    @ColorInt
    public static int resolveColor(Resources.Theme theme, int id) {
        return ResourcesCompat.getColor(theme.getResources(), id, theme);
    }
}
