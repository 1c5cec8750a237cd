/*
 * Runs a whole media import against a GlassesStandIn and a host sync service. It finds the glasses
 * by BLE scan, binds, and waits for GATT to report connected. It makes twelve media on the glasses
 * and syncs them from the hotspot address into a temporary folder. Then it checks the saved files,
 * the storage rows and that the glasses were emptied. It also checks two side paths: deleting a
 * file the glasses no longer hold, and saving a queued WPA network. The fields listed and state
 * are written by SDK callbacks and read by await, so each wait depends on those callbacks firing.
 */
package com.zenvevio.glass.sdk.sync;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import app.ble.scan.BleScanner;
import app.common.AppProperties;
import app.device.GattSyncManager;
import app.glass.core.GlassSdk;
import app.hotspot.WifiAssignManager;
import app.net.ReachabilityCheck;
import glass.control.HotspotInfo;
import glass.control.HotspotInfoScene;
import glass.storage.GlassMediaItem;
import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;
import host.AndroidHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Media come from the glasses over their hotspot: files saved, rows written, originals deleted
 * on the glasses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
// its own sandbox: GlassSdk starts once per process
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<GlassMediaItem> listed;
    /**
     * Volatile, so a write from the receiver on any thread is seen by the polling loop in await.
     */
    private volatile GattSyncManager.State state;

    @Test
    public void importsOverTheGlassesHotspot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "glass");
        AndroidHost.serveSyncService(app);
        // The receiver keeps only the newest GATT state; every other event is ignored.
        GlassSdk.getInstance().init(app, new GlassEventReceiver() {
            protected void onGattStateChanged(GattSyncManager.State oldState, GattSyncManager.State newState, int result, Object data) { state = newState; }
            protected void onBindFailed(int reason) { }
            protected void onBindCompleted(boolean needPassword) { }
            protected void onNeedUserConfirm() { }
            protected void onSystemStatus(GlassSystemStatusEvent event) { }
            protected void onRecordingStarted() { }
            protected void onRecordingStopped() { }
        });
        File mediaDir = folder.newFolder("glass_medias");
        // The save path must be set before the sync starts so the files land in the temporary
        // folder that assertImported inspects.
        GlassSdk.getInstance().setMediaSavePath(mediaDir.getPath());
        GlassesStandIn glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.powerOn();
        BluetoothLeDevice[] found = new BluetoothLeDevice[1];
        BleScanner.getInstance().addCallback(device -> found[0] = device);
        await(() -> found[0] != null);
        DefaultSyncManager.getInstance().bindDevice(found[0]);
        await(() -> state == GattSyncManager.State.STATE_CONNECTED);
        // 12 items: more than the 10 the sync manager loads at once
        for (int i = 0; i < 7; i++) {
            glasses.takePhoto();
        }
        for (int i = 0; i < 5; i++) {
            glasses.stopRecording();
        }

        // the glasses' hotspot (the phone's join through WifiAssignManager is not driven here)
        HotspotInfo hotspot = new HotspotInfoScene().call();
        // The hotspot address has to answer before the sync is started against it.
        assertTrue(new ReachabilityCheck(hotspot.ip).call());
        MediaFileSyncManager sync = GlassSdk.getSyncManager();
        sync.startSyncWithAddress(hotspot.ip, (list, count) -> listed = list);
        await(() -> listed != null);
        assertEquals(12, listed.size());
        // The sync is resumed only after the listing arrives. The wait below ends when the glasses
        // hold no photos or videos and storage reports no unsynced rows.
        sync.resume();
        await(() -> glasses.photos().length + glasses.videos().length == 0
                && GlassSdk.getMediaStorage().getUnsyncedItems().isEmpty());
        assertImported(mediaDir, 12);

        // the glasses answer a delete of a file they no longer hold with a failure result
        Boolean[] deleted = new Boolean[1];
        // The first stored row is deleted again; its original is already gone from the glasses, so
        // the callback is expected to report false.
        new FileDeleteScene(hotspot.ip, GlassSdk.getMediaStorage().getAll().get(0), (item, ok) -> deleted[0] = ok).execute();
        await(() -> deleted[0] != null);
        assertEquals(false, deleted[0]);

        // a hotspot with WPA (security 2) is saved with its password as the pre-shared key
        WifiAssignManager.queueConnect("Glass WPA", "password1", 2);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration[] saved = new WifiConfiguration[1];
        // WifiConfiguration keeps the SSID in double quotes, so the filter matches the quoted
        // name; the assignment inside the lambda keeps the match for the assert below.
        await(() -> (saved[0] = wifi.getConfiguredNetworks().stream()
                .filter(c -> "\"Glass WPA\"".equals(c.SSID)).findFirst().orElse(null)) != null);
        assertEquals("\"password1\"", saved[0].preSharedKey);
    }

    /**
     * Every row must have load state 2 and a raw path made of the save folder, "TONOT_" and the
     * remote name, and that file must be non-empty; the row count must equal count.
     */
    private static void assertImported(File mediaDir, int count) {
        List<GlassMediaItem> rows = GlassSdk.getMediaStorage().getAll();
        assertEquals(count, rows.size());
        for (GlassMediaItem row : rows) {
            assertEquals(2, row.getLoadState());
            assertEquals(new File(mediaDir, "TONOT_" + row.getRemoteName()).getPath(), row.getRawPath());
            assertTrue(row.getRawPath(), new File(row.getRawPath()).length() > 0);
        }
    }

    /**
     * Tries up to 600 rounds, each advancing the main looper by 100 ms and sleeping 25 ms. The
     * wait gives up after about 60 s of looper time and 15 s of sleep, then fails through the
     * final assert.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }
}
