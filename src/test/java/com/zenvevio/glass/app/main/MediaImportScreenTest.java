/*
 * Drives the media import end to end through Screen. bindWithNewMedia powers the glasses, mounts
 * shared storage, binds the glasses and has them take two photos and finish one recording, so
 * three new items wait. The test waits for the badge, opens the gallery and imports. It then
 * checks with assertImported that all three files moved from the glasses into the phone's media
 * folder with loaded rows, and deletes two of them from the grid. PhoneHotspotImportTest calls
 * both static helpers, so they must stay generic over the glasses instance and the item count.
 */
package com.zenvevio.glass.app.main;

import android.Manifest;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenvevio.glass.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

import app.glass.core.GlassSdk;
import app.storage.StoragePaths;
import glass.storage.GlassMediaItem;
import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new-media badge, the import and the gallery as a user runs them: the badge, then "Import now"
 * on the gallery tab over the glasses' hotspot, then two of the imported items deleted from the grid. (The phone's
 * hotspot: PhoneHotspotImportTest, its own sandbox, as the app starts once per sandbox.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiRadio.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaImportScreenTest {

    /**
     * A fresh directory per test backs the glasses' storage, and it is deleted when the test ends,
     * so no media carries over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The glasses bound, holding two photos and a video; the app on the glasses tab. */
    static Screen bindWithNewMedia(GlassesStandIn glasses) throws Exception {
        // The glasses are powered before the Screen is built, so the bind in addGlasses has a
        // device to reach.
        glasses.powerOn();
        // a phone with its shared storage mounted, and the app allowed to write there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The shadow storage directory may not exist in a new sandbox; mkdirs creates it and
        // simply returns false if it is already there.
        Environment.getExternalStorageDirectory().mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // false means not a first run, so the app opens on its tabs instead of the privacy
        // consent.
        Screen screen = new Screen(false);
        screen.addGlasses(glasses);
        // The media is made only after addGlasses returns with the app bound; two photos and one
        // recording give the count of 3 that both import tests assert.
        glasses.takePhoto();
        glasses.takePhoto();
        glasses.stopRecording();
        return screen;
    }

    @Test
    public void badgeThenImportOverTheGlassesHotspot() throws Exception {
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        Screen screen = bindWithNewMedia(glasses);
        // The badge view is kept so the test can check, after the import, that the import hid it.
        View badge = screen.activity().findViewById(R.id.iv_new_media_remind);
        // until advances the main looper until the badge shows, and fails with "timed out" once
        // its limit is reached.
        Screen.until(badge::isShown);
        screen.screenshot("import-1-badge");
        screen.click("Gallery");
        // If the text never appears, waitFor fails with a message listing every visible text on
        // screen.
        screen.waitFor("New media on ZENVEVIO-5A1C");
        screen.screenshot("import-2-new");
        screen.click("Import now");
        screen.waitFor("3 media imported");
        screen.screenshot("import-3-done");
        // The three items are the two photos and the recording made in bindWithNewMedia.
        assertImported(glasses, 3);
        assertFalse(badge.isShown());

        // the video and a photo chosen in the grid and deleted: both files and both rows go
        List<GlassMediaItem> imported = GlassSdk.getMediaStorage().getAll();
        // The grid is read from the activity, which still holds the gallery opened for the import.
        RecyclerView grid = screen.activity().findViewById(R.id.gallery_thumb_list);
        // A long press on position 0 starts the selection with that item, and the check area at
        // position 2 adds the second item.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.gallery_check_area).performClick();
        // idle lets the selection bar appear before its action button is looked up.
        Screen.idle();
        // the Delete label lies over the bar's button, which takes the tap
        screen.activity().findViewById(R.id.gallery_action_button).performClick();
        // idle lets the confirmation dialog show, so top() returns the dialog's window rather than
        // the activity's.
        Screen.idle();
        screen.top().findViewById(R.id.prompt_positive).performClick();
        // The grid drops from 3 items to 1 only after the delete has run, so the test polls the
        // adapter count instead of asserting it at once.
        Screen.until(() -> grid.getAdapter().getItemCount() == 1);
        List<GlassMediaItem> left = GlassSdk.getMediaStorage().getAll();
        assertEquals(1, left.size());
        // The surviving row has media type 1, the type GalleryTest gives its photo rows, so the
        // video was one of the two deleted.
        assertEquals(1, left.get(0).getMediaType());
        // For each row that existed before the delete, its file must exist exactly when it is the
        // surviving row: the two deleted rows lose their files and the kept row keeps its file.
        for (GlassMediaItem row : imported) {
            assertEquals(row.getId() == left.get(0).getId(), new File(row.getRawPath()).exists());
        }
    }

    /** Every file is in the phone's media folder with its row loaded, and gone from the glasses. */
    static void assertImported(GlassesStandIn glasses, int count) {
        // The two arrays sum to zero only if the glasses kept no photo and no video after the
        // import.
        assertEquals(0, glasses.photos().length + glasses.videos().length);
        List<GlassMediaItem> rows = GlassSdk.getMediaStorage().getAll();
        assertEquals(count, rows.size());
        for (GlassMediaItem row : rows) {
            // Load state 2 is the value every imported row must carry, the same value GalleryTest
            // and GalleryShareTest give the rows they insert as imported.
            assertEquals(2, row.getLoadState());
            // Each file lands in StoragePaths.glassMediaDir under its glasses name with "TONOT_"
            // in front. For example, remote name "a.jpg" gives glassMediaDir/TONOT_a.jpg.
            assertEquals(new File(StoragePaths.glassMediaDir, "TONOT_" + row.getRemoteName()).getPath(), row.getRawPath());
            // The path doubles as the failure message. A non-zero length also proves the file
            // exists, because File.length returns 0 for a missing file.
            assertTrue(row.getRawPath(), new File(row.getRawPath()).length() > 0);
        }
    }
}
