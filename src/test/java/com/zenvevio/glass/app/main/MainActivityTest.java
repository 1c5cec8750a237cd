/*
 * Steps through the app's first start with the Screen helper in its first-start mode. It checks
 * that the tabs stay hidden before Agree and that consent is stored and the storage permission
 * requested. It then checks that the quick start pages lead to the three tabs.
 */
package com.zenvevio.glass.app.main;

import android.Manifest;
import android.app.Activity;

import com.zenvevio.glass.common.core.DataCenter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First start: privacy consent, storage permission, quick start, then the three tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstStartAsksConsentThenShowsQuickStartAndTabs() throws Exception {
        Screen screen = new Screen(true);
        screen.waitFor("Privacy policy");
        assertFalse(screen.shows("Gallery"));
        screen.click("Agree");
        // Agree stores 1 under DataCenter key 289 and then asks for the storage permission.
        assertEquals(1, DataCenter.getOperator().getInt(289, 0));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf((Activity) screen.activity()).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand with request code 123 and result 0, which is
        // PackageManager.PERMISSION_GRANTED; the idle that follows must leave the latest dialog
        // closed.
        screen.activity().onRequestPermissionsResult(123,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        Screen.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.waitFor("Quick start");
        screen.click("Next");
        screen.click("Next");
        screen.click("Done");
        screen.waitFor("Add glasses");
        assertTrue(screen.shows("Gallery") && screen.shows("Glasses") && screen.shows("Settings"));
    }
}
