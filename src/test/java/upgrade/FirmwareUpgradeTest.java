/*
 * Runs one end-to-end firmware update under Robolectric: a local FotaCloudServer publishes a
 * seeded ROM, a GlassesStandIn on version 1.0.3 is added to the app's Screen, and the test then
 * drives the app only by clicking visible text and waiting for texts or views. Between clicks it
 * changes the glasses' public fields (batteryLevel, storageTotal) so that the app's checks before
 * installing fail and then pass. Screenshots are taken at each stage. The final asserts read the
 * glasses' uploaded package and version directly rather than through the app.
 */
package upgrade;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.Screen;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import fotacloud.FotaCloudServer;
import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Glasses on an old firmware get the new one: badge and prompt, ROM download, install
 * (refused first for low battery, then for low storage), transfer over the glasses' hotspot, the
 * finished screen, and the glasses then run the new version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updatesGlassesOnAnOldVersion() throws Exception {
        FotaCloudServer cloud = new FotaCloudServer();
        System.setProperty("host.fota.example.com", cloud.url());
        // 300 * 1024 = 307200 bytes, filled from seed 9 so the ROM and its MD5 are the same every
        // run; that size rounds to the "0.3 MB / 0.3 MB" checked after the transfer.
        byte[] rom = new byte[300 * 1024];
        new Random(9).nextBytes(rom);
        String md5 = cloud.addRelease("TN-1", "1.0.4", rom);
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.powerOn();
        Screen screen = new Screen(false);
        screen.addGlasses(glasses);
        // Reused at the end to see the badge go; findViewById gives null when the current layout
        // has no such view, hence the null check.
        Callable<Boolean> badge = () -> {
            View label = screen.activity().findViewById(R.id.iv_version_new_label);
            return label != null && label.isShown();
        };
        Screen.until(badge);
        screen.screenshot("firmware-1-badge");

        // A day later the glasses connect again while the main screen shows: the prompt.
        DefaultSyncManager.getInstance().setUpdateInfo(
                String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1) - 1), null, null);
        glasses.powerOff();
        screen.waitFor("The glasses are not connected");
        glasses.powerOn();
        screen.click("Gallery");
        screen.click("Glasses");
        screen.waitFor("A new firmware version is available for your glasses.");
        screen.screenshot("firmware-2-prompt");
        screen.click("Update");

        screen.waitFor("New firmware 1.0.4");
        screen.click("Download");
        // no Wi-Fi on the phone: the download over mobile data is confirmed first
        screen.click("Continue");
        glasses.batteryLevel = 20;
        screen.click("Install");
        screen.waitFor("The glasses battery is below 30%. Charge them and try again.");
        screen.screenshot("firmware-3-battery");
        screen.click("OK");
        glasses.batteryLevel = 80;
        // 40L << 20 is 40 MB of total storage, so free space is at most 40 MB, under the 50 MB
        // limit the expected message names.
        glasses.storageTotal = 40L << 20;
        screen.click("Install");
        screen.waitFor("The glasses have less than 50 MB free. Free some space and try again.");
        screen.click("OK");
        // Neither refused install has uploaded the ROM to the glasses.
        assertFalse(glasses.system.hasRom(md5));
        glasses.storageTotal = 8L << 30;
        screen.click("Install");

        screen.waitFor("Update started");
        assertEquals(100, ((ProgressBar) screen.activity().findViewById(R.id.sb_download)).getProgress());
        assertEquals("0.3 MB / 0.3 MB", ((TextView) screen.activity().findViewById(R.id.tv_progress_detail)).getText().toString());
        screen.screenshot("firmware-4-started");
        assertTrue(glasses.system.hasRom(md5));
        assertEquals("1.0.4", glasses.version);

        // Done ends the whole update; on the glasses page their new version clears the badge.
        screen.click("Done");
        Screen.until(() -> !screen.shows("Firmware update"));
        screen.click("Glasses");
        // With the glasses now on 1.0.4 no release is newer, so the cloud answers 2101 and the
        // badge must disappear.
        Screen.until(() -> !badge.call());
    }
}
