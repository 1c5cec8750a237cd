package com.zenvevio.glass.sdk.sync;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import app.ble.scan.BleScanner;
import app.common.AppProperties;
import app.device.GattSyncManager;
import app.glass.core.GlassSdk;
import app.net.ReachabilityCheck;
import glass.control.HotspotInfo;
import glass.control.HotspotInfoScene;
import glass.control.WifiConnectStateScene;
import glass.storage.GlassMediaItem;
import glasses.GlassesStandIn;
import glasses.ShadowWifiRadio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: media come from the glasses over their hotspot, then over the phone's (a wrong password
 * first): files saved, rows written, originals deleted on the glasses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowWifiRadio.class)
public class MediaImportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private List<GlassMediaItem> listed;
    private volatile GattSyncManager.State state;

    @Test
    public void importsOverTheGlassesHotspotThenThePhones() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "glass");
        Intent intent = new Intent(app.getPackageName() + ".SYNC_SERVICE").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, SyncService.class), Robolectric.setupService(SyncService.class).onBind(intent));
        GlassSdk.getInstance().init(app, new GlassEventReceiver() {
            protected void onGattStateChanged(GattSyncManager.State o, GattSyncManager.State n, int r, Object p) { state = n; }
            protected void onBindFailed(int reason) { }
            protected void onBindCompleted(boolean needPassword) { }
            protected void onNeedUserConfirm() { }
            protected void onSystemStatus(GlassSystemStatusEvent event) { }
            protected void onRecordingStarted() { }
            protected void onRecordingStopped() { }
        });
        File mediaDir = folder.newFolder("glass_medias");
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
        assertTrue(new ReachabilityCheck(hotspot.ip).call());
        MediaFileSyncManager sync = GlassSdk.getSyncManager();
        sync.startSyncWithAddress(hotspot.ip, (list, count) -> listed = list);
        await(() -> listed != null);
        assertEquals(12, listed.size());
        sync.resume();
        await(() -> glasses.photos().length + glasses.videos().length == 0
                && GlassSdk.getMediaRecorder().getUnsyncedItems().isEmpty());
        assertImported(mediaDir, 12);

        // the phone's hotspot, a wrong password first
        ShadowWifiRadio.setPhoneAp("Phone AP", true);
        glasses.phoneApSsid = "Phone AP";
        glasses.phoneApPassword = "password1";
        assertEquals(1, new WifiConnectStateScene("Phone AP", "password2").call().failReason);
        glasses.takePhoto();
        glasses.stopRecording();
        GlassWifiConnectStateEvent joined = new WifiConnectStateScene("Phone AP", "password1").call();
        assertEquals("127.0.0.1", joined.ipAddress);
        listed = null;
        // the address came with the glasses' answer
        await(() -> sync.startSync((list, count) -> listed = list));
        await(() -> listed != null);
        assertEquals(2, listed.size());
        sync.resume();
        await(() -> glasses.photos().length + glasses.videos().length == 0
                && GlassSdk.getMediaRecorder().getUnsyncedItems().isEmpty());
        assertImported(mediaDir, 14);
    }

    private static void assertImported(File mediaDir, int count) {
        List<GlassMediaItem> rows = GlassSdk.getMediaRecorder().getAll();
        assertEquals(count, rows.size());
        for (GlassMediaItem row : rows) {
            assertEquals(2, row.getLoadState());
            assertEquals(new File(mediaDir, "TONOT_" + row.getRemoteName()).getPath(), row.getRawPath());
            assertTrue(row.getRawPath(), new File(row.getRawPath()).length() > 0);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }
}
