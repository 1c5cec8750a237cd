/*
 * Drives the add-glasses flow by visible text while an RxJava TestScheduler replaces the
 * computation scheduler, so the 15-second search timeout passes only when the test advances the
 * clock. The glasses start powered off. Each step sets their behaviour (bind error, password,
 * confirmation) before the tap that exercises it. The Screen and its activity controller carry the
 * page through leaving and returning to the app.
 */
package com.zenvevio.glass.app.main;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.util.PasswordEncoder;
import glasses.GlassesStandIn;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Add glasses from the search list: none found, a failed bind, password, confirm on the glasses,
 * bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AddGlassesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestScheduler clock = new TestScheduler();
    private GlassesStandIn glasses;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        // The hook is installed before the Screen is built so every timer the page creates uses
        // this clock; tearDown resets the hooks so other tests get real schedulers.
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        screen = new Screen(false);
        screen.click("Add glasses");
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    @Test
    public void eachOutcomeOfAddingGlasses() throws Exception {
        // Bluetooth off and no location permission: Bluetooth turned on from the prompt brings the
        // app back, which asks for the permission before it searches
        Application app = RuntimeEnvironment.getApplication();
        // Leaves the search page that setUp opened, so it can be reopened with Bluetooth off and
        // the permission denied.
        screen.click("Back");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.click("Add glasses");
        screen.click("OK");
        // Pausing and stopping stands for leaving the app to turn Bluetooth on; the broadcast then
        // reports the adapter going from turning on to on.
        screen.controller.pause().stop();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Screen.idle();
        Intent started;
        // Skips other started activities until the one asking to search once Bluetooth is on. If
        // none carries the extra, getNextStartedActivity returns null once the queue is empty and
        // the loop throws.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!started.hasExtra("start_search_if_bl_opened"));
        screen.controller.newIntent(started).restart().resume();
        Screen.idle();
        assertFalse(screen.shows("Searching for glasses…"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Answers with the request code the activity last used; 0 is
        // PackageManager.PERMISSION_GRANTED.
        screen.activity().onRequestPermissionsResult(shadowOf(screen.activity()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});

        // none found within 15 s
        screen.waitFor("Searching for glasses…");
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        screen.waitFor("No glasses found");
        screen.click("OK");
        // leaving the app and coming back before the glasses are found: no stale timeout covers
        // the list
        screen.controller.pause().resume();
        glasses.powerOn();
        screen.waitFor("ZENVEVIO-5A1C");
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        Screen.idle();
        assertFalse(screen.shows("No glasses found"));

        // the bind fails
        glasses.bindError = -7;
        // With bindError set the bind fails and the page reports it; resetting it to 0 below lets
        // the next bind go ahead.
        screen.click("ZENVEVIO-5A1C");
        screen.waitFor("Could not add the glasses");
        screen.click("OK");

        // password needed, then a confirm on the glasses
        glasses.bindError = 0;
        glasses.password = PasswordEncoder.encode("secret");
        glasses.askConfirm = true;
        screen.click("ZENVEVIO-5A1C");
        screen.waitFor("Enter the glasses password");
        screen.type("guess1");
        screen.click("OK");
        screen.waitFor("Wrong password");
        screen.type("secret");
        screen.click("OK");
        screen.waitFor("Confirm the connection on the glasses");
        glasses.confirm(true);

        // bound
        Screen.until(() -> glasses.token != null && DefaultSyncManager.getInstance().isServiceConnected());
        Screen.until(() -> "Glasses added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(glasses.address, DefaultSyncManager.getInstance().getBondAddress());
    }
}
