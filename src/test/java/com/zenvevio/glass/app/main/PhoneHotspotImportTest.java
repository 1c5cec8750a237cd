/*
 * Runs the fallback import path. The glasses are set so their own hotspot fails and so they hold
 * the phone access point's name and password; the user then picks the phone hotspot, enters a
 * wrong password and then the right one. Setup and the final checks are MediaImportScreenTest's
 * static helpers, so a change to those helpers changes this test too.
 */
package com.zenvevio.glass.app.main;

import android.widget.EditText;

import com.zenvevio.glass.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;

import static org.junit.Assert.assertEquals;

/**
 * Importing media over the phone's hotspot: the glasses cannot open theirs, the user switches to the phone's
 * hotspot and gives its password, a wrong one first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHotspotImportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void importOverThePhonesHotspotAfterAWrongPassword() throws Exception {
        // The phone's access point is put into the radio shadow before the Screen exists, so it is
        // already present when the app starts.
        ShadowWifiRadio.setPhoneAp("Phone AP", true);
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        Screen screen = MediaImportScreenTest.bindWithNewMedia(glasses);
        // These fields are set after the bind and before the import starts. The glasses accept
        // only "password1" and cannot open their own hotspot, which forces the phone-hotspot
        // choice.
        glasses.phoneApSsid = "Phone AP";
        glasses.phoneApPassword = "password1";
        glasses.hotspotWorks = false;
        screen.click("Gallery");
        screen.click("Import now");
        screen.click("Use phone hotspot");
        screen.waitFor("Phone AP");
        EditText password = screen.activity().findViewById(R.id.second_input_edittext);
        // "password2" differs from the password the glasses hold, so the first Connect must fail.
        password.setText("password2");
        screen.click("Connect");
        screen.waitFor("Wrong hotspot password，check the hotspot settings");
        screen.screenshot("import-4-wrong-password");
        password.setText("password1");
        screen.click("Connect");
        screen.waitFor("3 media imported");
        screen.screenshot("import-5-done");
        // joinedSsid proves the glasses joined the phone's network rather than importing some
        // other way.
        assertEquals("Phone AP", glasses.joinedSsid);
        MediaImportScreenTest.assertImported(glasses, 3);
    }
}
