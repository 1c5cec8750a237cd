/*
 * Runs the app from a first start. It powers the glasses, builds the Screen with firstRun true so
 * the privacy consent shows, then agrees to it. It grants storage write and hands the permission
 * result to the activity by hand, then records the tabs screen. Each show step saves a screenshot
 * and prints the visible texts of the top window to standard output.
 */
package com.zenvevio.glass.app.main;

import android.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import glasses.GlassesStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app with the glasses stand-in, saves each screen to
 * target/start-*.png and prints its texts. Accepts the privacy consent to reach the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        new GlassesStandIn(folder.newFolder("glasses")).powerOn();
        Screen screen = new Screen(true);
        show(screen, "start-1-privacy");
        screen.click("Agree");
        // The grant comes before the result is delivered, so permission checks made while handling
        // the result agree with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered directly to the activity; 0 in the grant array is
        // PackageManager.PERMISSION_GRANTED.
        screen.activity().onRequestPermissionsResult(123,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Screen.idle();
        show(screen, "start-2-tabs");
    }

    private static void show(Screen screen, String name) throws Exception {
        // Prints the screenshot's path, then one visible text per line.
        System.out.println("== " + screen.screenshot(name) + "\n" + String.join("\n", Screen.texts(screen.top())));
    }
}
