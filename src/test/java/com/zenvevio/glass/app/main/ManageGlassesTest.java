/*
 * Drives the manage-glasses page against bound GlassesStandIn glasses and checks each change both
 * on the glasses and on the page after it is reopened. A second test checks the switch row's
 * rebind on its own. Option selection is read from text colour through selected(). The page is
 * left and reopened with Back and its entry, so its view is built again from stored state.
 */
package com.zenvevio.glass.app.main;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ToggleButton;

import com.zenvevio.glass.gallery.ui.GalleryTest;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.uibase.preference.SwitchPreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.glass.manage.GlassManageFragment;
import app.util.PasswordEncoder;
import glasses.GlassesStandIn;
import res.ColorRes;
import res.IdRes;
import res.LayoutRes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Managing bound glasses: each setting kept after reopening the page, the remark, a password,
 * then removing them.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageGlassesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Screen screen;

    /**
     * An option counts as selected when its text colour differs from the plain option colour, so
     * any highlight colour passes.
     */
    private boolean selected(String option) {
        return screen.label(option).getCurrentTextColor()
                != ContextCompat.getColor(screen.activity(), ColorRes.optionTextColor);
    }

    @Test
    public void changesSettingsRemarkAndPasswordThenRemoves() throws Exception {
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.powerOn();
        screen = new Screen(false);
        screen.addGlasses(glasses);
        screen.click("Manage glasses");
        screen.waitFor("Volume");
        // the page's view made anew (detached and attached again) keeps its settings
        Fragment manage = GalleryTest.find(GlassManageFragment.class, ((FragmentActivity) screen.activity()).getSupportFragmentManager().getFragments());
        manage.getFragmentManager().beginTransaction().detach(manage).commitNow();
        manage.getFragmentManager().beginTransaction().attach(manage).commitNow();
        screen.waitFor("Volume");
        screen.click("High");
        screen.click("Long");
        screen.click("1080P");
        // Clicking the page's ToggleButton turns the camera indicator off, as the wait below
        // checks.
        screen.view(ToggleButton.class).performClick();
        // Each tapped option must reach the glasses: High gives volume 100, Long gives video mode
        // 1, and 1080P gives the quality "1080p".
        Screen.until(() -> glasses.systemVolume == 100 && glasses.videoMode == 1
                && "1080p".equals(glasses.videoQuality) && !glasses.cameraIndicator);
        screen.click("Back");
        screen.click("Manage glasses");
        Screen.until(() -> selected("High") && selected("Long") && selected("1080P"));
        // Only the tapped volume option is highlighted, so Mute stays plain.
        assertFalse(selected("Mute"));
        assertFalse(screen.view(ToggleButton.class).isChecked());

        screen.click("Name");
        screen.waitFor("Rename the glasses");
        screen.type("Work glasses");
        screen.click("OK");
        screen.waitFor("Work glasses");
        assertEquals("Work glasses", DefaultSyncManager.getInstance().getBondDeviceName());

        screen.click("Set password");
        screen.type("abc");
        // Three characters keep OK disabled; the eight letters and digits below enable it.
        assertFalse(screen.label("OK").isEnabled());
        screen.type("abcd1234");
        screen.click("OK");
        Screen.until(() -> PasswordEncoder.encode("abcd1234").equals(glasses.password));
        // the glasses keep the password before their reply reaches the phone
        Screen.until(() -> "Password set".equals(ShadowToast.getTextOfLatestToast()));

        RecyclerView list = screen.view(RecyclerView.class);
        // Scrolls to the last row so the remove entry is laid out before it is clicked by its
        // text.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        screen.click("Remove glasses");
        screen.click("Cancel");
        // Cancel must leave the bond in place.
        assertNotEquals(null, DefaultSyncManager.getInstance().getBondAddress());
        screen.click("Remove glasses");
        screen.click("Confirm");
        screen.waitFor("Add glasses");
        String bond = DefaultSyncManager.getInstance().getBondAddress();
        // After removal the bond address may be null or empty.
        assertTrue(bond == null || bond.isEmpty());
    }

    @Test
    @Config(application = Application.class)
    public void switchRowRebindKeepsTheTapAndCallsNoListener() {
        Context context = RuntimeEnvironment.getApplication();
        SwitchPreference row = new SwitchPreference(context);
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(context).inflate(LayoutRes.switchLayout, null));
        ToggleButton toggle = (ToggleButton) holder.findViewById(IdRes.toggle);
        row.onBindViewHolder(holder);
        // The listener is set after the first bind, so the one click must call it exactly once,
        // and the rebind must neither uncheck the toggle nor call it again.
        int[] calls = new int[1];
        row.setCheckListener((button, isOn) -> calls[0]++);
        toggle.performClick();
        row.onBindViewHolder(holder);
        assertTrue(toggle.isChecked());
        assertEquals(1, calls[0]);
    }
}
