/*
 * Walks the settings tab by visible text through the Screen helper, opening each entry, checking
 * its content and leaving it with Back before the next. Web pages are checked by the URL their
 * WebView last loaded, compared with the app's string resources. The About page is checked by the
 * version name read from the package manager, so no version is fixed in the test.
 */
package app.ui.settings;

import android.webkit.WebView;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tab: account management, the feedback and help pages, and About with its version
 * and the agreement and privacy pages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    @Test
    public void eachEntryOpensItsPage() throws Exception {
        Screen screen = new Screen(false);
        screen.click("Settings");
        screen.click("Account management");
        screen.waitFor("QQ");
        screen.waitFor("Not bound");
        screen.click("Back");

        screen.click("Feedback");
        assertEquals(screen.activity().getString(R.string.url_glass_suggestion_feedback), shownUrl(screen));
        screen.click("Back");

        screen.click("Help");
        assertEquals(screen.activity().getString(R.string.url_help_center), shownUrl(screen));
        screen.click("Back");

        screen.click("About");
        String version = screen.activity().getPackageManager()
                .getPackageInfo(screen.activity().getPackageName(), 0).versionName;
        screen.waitFor("Version " + version);
        screen.click("User agreement");
        assertEquals(screen.activity().getString(R.string.glass_agreement_license), shownUrl(screen));
        screen.click("Back");
        screen.click("Privacy policy");
        assertEquals(screen.activity().getString(R.string.glass_privacy_license), shownUrl(screen));
        screen.click("Back");
        // The About page's own back control carries a different label from the Back used on the
        // pages opened inside it.
        screen.click("‹ Back");
        // back on the settings tab
        Screen.until(() -> !screen.shows("User agreement"));
        assertTrue(screen.activity().findViewById(R.id.tab_settings).isSelected());

        // the screen turns: still one list
        screen.controller.recreate();
        screen.waitFor("Feedback");
        // Recreating the activity restores its fragments; counting the texts of the top view
        // catches a second settings list added on top of the restored one.
        assertEquals(1, Collections.frequency(Screen.texts(screen.top()), "Feedback"));
    }

    /**
     * The URL comes from Robolectric's WebView shadow, since nothing is actually rendered.
     */
    private static String shownUrl(Screen screen) {
        return shadowOf(screen.view(WebView.class)).getLastLoadedUrl();
    }
}
