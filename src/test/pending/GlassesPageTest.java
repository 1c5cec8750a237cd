package com.zenvevio.glass.app.main;

import android.support.v4.content.ContextCompat;
import android.widget.ToggleButton;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.PasswordEncoder;
import glasses.GlassesStandIn;
import res.ColorRes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The glasses tab with bound glasses: status, capture, settings, remark, password, remove,
 * reconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class GlassesPageTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GlassesStandIn glasses;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.batteryLevel = 25;
        glasses.powerOn();
        screen = new Screen(false);
        screen.addGlasses(glasses);
        screen.waitFor("Take photo");
    }

    @Test
    public void showsBatteryStorageAndCharging() throws Exception {
        screen.waitFor("Battery 25%");
        screen.waitFor("Free storage 8.00 GB");
        glasses.charging = true;
        screen.waitFor("Charging 25%");
    }

    @Test
    public void takesAPhotoAndRecordsAVideoWithItsTimer() throws Exception {
        screen.waitFor("Free storage 8.00 GB");
        screen.click("Take photo");
        Screen.until(() -> glasses.photos().length == 1);
        screen.click("Record video");
        screen.waitFor("00:02");
        glasses.stopRecording();
        screen.waitFor("Record video");
        assertEquals(1, glasses.videos().length);
    }

    private boolean selected(String option) {
        return screen.label(option).getCurrentTextColor()
                != ContextCompat.getColor(screen.activity(), ColorRes2.optionTextColor);
    }

    @Test
    public void keepsEachSettingAfterReopening() throws Exception {
        screen.click("Manage glasses");
        screen.waitFor("Volume");
        screen.click("High");
        screen.click("Long");
        screen.click("1080P");
        screen.view(ToggleButton.class).performClick();
        Screen.until(() -> glasses.systemVolume == 100 && glasses.videoMode == 1
                && "1080p".equals(glasses.videoQuality) && !glasses.cameraIndicator);
        screen.click("Back");
        screen.click("Manage glasses");
        Screen.until(() -> selected("High") && selected("Long") && selected("1080P"));
        assertFalse(selected("Mute"));
        assertFalse(screen.view(ToggleButton.class).isChecked());
    }

    @Test
    public void renamesTheGlasses() throws Exception {
        screen.click("Manage glasses");
        screen.click("Name");
        screen.waitFor("Rename the glasses");
        screen.type("Work glasses");
        screen.click("OK");
        screen.waitFor("Work glasses");
        assertEquals("Work glasses", DefaultSyncManager.getInstance().getBondDeviceName());
    }

    @Test
    public void setsAPassword() throws Exception {
        screen.click("Manage glasses");
        screen.click("Set password");
        screen.type("abc");
        assertFalse(screen.label("OK").isEnabled());
        screen.type("abcd1234");
        screen.click("OK");
        Screen.until(() -> PasswordEncoder.encode("abcd1234").equals(glasses.password));
        Screen.idle();
        assertEquals("Password set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removesTheGlasses() throws Exception {
        screen.click("Manage glasses");
        screen.click("Remove glasses");
        screen.click("Cancel");
        assertNotEquals(null, DefaultSyncManager.getInstance().getBondAddress());
        screen.click("Remove glasses");
        screen.click("Confirm");
        screen.waitFor("Add glasses");
        assertTrue(DefaultSyncManager.getInstance().getBondAddress() == null
                || DefaultSyncManager.getInstance().getBondAddress().isEmpty());
    }

    @Test
    public void reconnectsAfterADisconnect() throws Exception {
        glasses.powerOff();
        screen.waitFor("The glasses are not connected");
        glasses.powerOn();
        screen.click("Connect");
        screen.waitFor("Take photo");
        assertTrue(DefaultSyncManager.getInstance().isServiceConnected());
        assertNull(screen.label("Connect"));
    }
}
