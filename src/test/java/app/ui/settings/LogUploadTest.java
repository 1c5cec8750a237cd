/*
 * Drives the Settings screen's Upload logs flow through the Screen helper, first with no glasses
 * and then with glasses that must join the phone's hotspot. Each run waits for the share sheet,
 * opens the shared zip through the app's FileProvider and reads every entry as text. The app-log
 * entries must match the app's log folder exactly, and the glasses' log entry must hold what the
 * glasses logged.
 */
package app.ui.settings;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.Screen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.storage.StoragePaths;
import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, Upload logs: the glasses' log fetched over the phone's hotspot is zipped with the
 * app's log files and offered to the share sheet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
public class LogUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sharesTheAppLogsAloneOrWithTheGlassesLog() throws Exception {
        // a user who allowed storage: the hotspot step reads the app's saved networks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Screen helper clicks and waits on visible text, so the steps below follow the labels
        // the user sees.
        Screen screen = new Screen(false);
        // No glasses: only the app's logs.
        screen.click("Settings");
        screen.click("Upload logs");
        // With no glasses added, the page shows the not-connected message and offers to share the
        // app's logs alone.
        screen.waitFor("Glasses not connected");
        screen.click("Upload app logs only");
        assertAppLogs(sharedZip(screen));
        // Going back leaves Settings so the second run opens Upload logs again from the start.
        screen.click("‹ Back");

        // The glasses get a logged line, the hotspot name and password they will try, and are
        // added before the phone's hotspot is reported as on.
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.system.log("camera started");
        glasses.phoneApSsid = "Phone AP";
        glasses.phoneApPassword = "secret123";
        glasses.powerOn();
        screen.addGlasses(glasses);
        ShadowWifiRadio.setPhoneAp("Phone AP", true);
        screen.click("Settings");
        screen.click("Upload logs");
        // A wrong hotspot password: the glasses can't join, and the page offers to connect again.
        enterPassword(screen, "secret000");
        screen.click("Connect");
        screen.waitFor("Wrong hotspot password，check the hotspot settings");
        screen.click("Cancel");
        screen.waitFor("The glasses could not join the network");
        screen.click("Connect again");
        enterPassword(screen, "secret123");
        screen.click("Connect");
        // With the matching password the glasses join and their log is fetched before upload is
        // tapped.
        screen.waitFor("Glasses log fetched");
        screen.activity().findViewById(R.id.btn_upload).performClick();

        Map<String, String> zip = sharedZip(screen);
        // The glasses' log must appear under its own entry name with its exact text, and is
        // removed so that only the app's files remain for the next check.
        assertEquals(new String(glasses.system.readLogs(), StandardCharsets.UTF_8), zip.remove("Lq_rom_log"));
        assertAppLogs(zip);
    }

    private static void enterPassword(Screen screen, String password) {
        ((EditText) screen.activity().findViewById(R.id.second_input_edittext)).setText(password);
    }

    /** The files of the app's own log folder, nothing else, holding what the app just logged. */
    private static void assertAppLogs(Map<String, String> zip) {
        // The entry names must equal the files in the logs folder, so both extra and missing files
        // fail.
        assertEquals(new TreeSet<>(Arrays.asList(new File(StoragePaths.logsDir).list())), zip.keySet());
        // Compressing logs writes this line to the app log first, so the zip must already contain
        // it.
        assertTrue(String.join("", zip.values()).contains("start compress logs"));
    }

    /** The zip the share sheet was offered, read through the app's FileProvider: entry name to text. */
    private static Map<String, String> sharedZip(Screen screen) throws Exception {
        Intent chooser;
        // Polls up to 100 times, idling the screen and sleeping 20 ms each time, which is about 2
        // s, until an activity has been started.
        for (int i = 0; (chooser = shadowOf(screen.activity()).getNextStartedActivity()) == null && i < 100; i++) {
            Screen.idle();
            Thread.sleep(20);
        }
        // The started activity must be a chooser that wraps a send intent for a zip stream.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenvevio.glass.provider", uri.getAuthority());
        ProviderInfo provider = new ProviderInfo();
        provider.authority = uri.getAuthority();
        provider.grantUriPermissions = true;
        // The authority is registered here so the content resolver can open the shared URI through
        // FileProvider.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        Map<String, String> entries = new TreeMap<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            // Each entry is read to its end in 4096-byte chunks before the next entry is opened.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = zip.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // The TreeMap keeps entries sorted by name, and an entry that repeats a name
                // overwrites the earlier one.
                entries.put(entry.getName(), out.toString("UTF-8"));
            }
        }
        return entries;
    }
}
