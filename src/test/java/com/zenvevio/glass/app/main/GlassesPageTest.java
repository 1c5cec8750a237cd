/*
 * Drives the glasses tab against powered GlassesStandIn glasses. Status values set on the glasses
 * appear as page text, and taps on the page produce files on the glasses. Powering the glasses off
 * and on shows the disconnected state and the Connect path back. Every step waits for visible
 * text, so a changed label string breaks the test.
 */
package com.zenvevio.glass.app.main;

import android.content.Context;
import android.location.LocationManager;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import glasses.GlassesStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The glasses tab with bound glasses: battery, storage and charging, a photo, a video with its
 * timer, a reconnect after the link drops, and location turned on after its prompt's page has gone.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsStatusTakesPhotoAndVideoAndReconnects() throws Exception {
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        // Set before power-on so the first status the page reads already carries it.
        glasses.batteryLevel = 25;
        glasses.powerOn();
        Screen screen = new Screen(false);
        screen.addGlasses(glasses);
        screen.waitFor("Battery 25%");
        screen.waitFor("Free storage 8.00 GB");
        // Changed while connected, so the page must pick up status changes without reconnecting.
        glasses.charging = true;
        screen.waitFor("Charging 25%");

        screen.click("Take photo");
        Screen.until(() -> glasses.photos().length == 1);
        screen.click("Record video");
        // The page's timer reaching two seconds shows that recording started; stopping on the
        // glasses side must bring the button label back.
        screen.waitFor("00:02");
        glasses.stopRecording();
        screen.waitFor("Record video");
        assertEquals(1, glasses.videos().length);

        glasses.powerOff();
        screen.waitFor("The glasses are not connected");
        glasses.powerOn();
        screen.click("Connect");
        screen.waitFor("Take photo");
        assertTrue(DefaultSyncManager.getInstance().isServiceConnected());
        assertNull(screen.label("Connect"));

        // the location prompt, then the glasses come back and the page goes before location is on
        glasses.powerOff();
        screen.waitFor("The glasses are not connected");
        LocationManager location = (LocationManager) screen.activity().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        screen.click("Connect");
        screen.waitFor("Turn on location to connect the glasses.");
        glasses.powerOn();
        screen.click("OK");
        screen.waitFor("Take photo");
        // Turning location on after the page has moved on, then idling, must not throw; no
        // assertion follows.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Screen.idle();
    }
}
