/*
 * An eager singleton whose getTheme asks AppProperties for its context on each call, so it returns
 * the theme of whatever context AppProperties holds at that moment.
 */
package theme;

import android.content.res.Resources;

import app.common.AppProperties;

/**
 * The app's current theme: the application's own, as the manifest sets it.
 */
public class ThemeManager {
    private static final ThemeManager instance = new ThemeManager();

    public static ThemeManager getInstance() {
        return instance;
    }

    public Resources.Theme getTheme() {
        return AppProperties.getInstance().getContext().getTheme();
    }
}
