/*
 * Runs the phone's firmware update check end to end against a local FotaCloudServer and
 * GlassesStandIn glasses found through a BleScanner callback. setUp initialises the SDK once,
 * powers the glasses on, scans, binds, and waits until the bond token and FOTA device id are
 * stored. Each check() clears the results, asks UpdateModule for a version check and waits for the
 * first outcome recorded by the shared callback. tearDown unbinds and stops both the glasses and
 * the cloud, so the next test starts unbound.
 */
package app.update;

import android.app.Application;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.sync.GlassEventReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import app.ble.scan.BleScanner;
import app.ble.scan.ScanCallback;
import app.device.GattSyncManager;
import app.glass.core.GlassSdk;
import fotacloud.FotaCloudServer;
import fotamodel.FotaUpgradeInfo;
import glasses.GlassesStandIn;
import host.AndroidHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VersionCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> results = new ArrayList<>();
    /**
     * Records each outcome in results: the offered release, the string "newest" when success
     * carries no release, or "failed"; the version report is ignored.
     */
    private final VersionCheckTask.VersionCheckCallback callback = new VersionCheckTask.VersionCheckCallback() {
        public void onVersion(String version) { }
        public void onSuccess(FotaUpgradeInfo info) { results.add(info == null ? "newest" : info); }
        public void onFailure(BleException exception) { results.add("failed"); }
    };
    private GlassesStandIn glasses;
    private FotaCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new FotaCloudServer();
        // Points the FOTA host property at the local cloud before anything is initialised.
        System.setProperty("host.fota.example.com", cloud.url());
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.serveSyncService(app);
        // The SDK and UpdateModule are process-wide and outlive each test instance, so init runs
        // only while no UpdateModule exists yet.
        if (UpdateModule.getInstance() == null) {
            GlassSdk.getInstance().init(app, new GlassEventReceiver() {
                protected void onGattStateChanged(GattSyncManager.State o, GattSyncManager.State n, int r, Object p) { }
                protected void onBindFailed(int reason) { }
                protected void onBindCompleted(boolean needPassword) { }
                protected void onNeedUserConfirm() { }
                protected void onSystemStatus(GlassSystemStatusEvent event) { }
                protected void onRecordingStarted() { }
                protected void onRecordingStopped() { }
            });
        }
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.powerOn();
        // A one-element array lets the anonymous scan callback hand the found device out.
        final BluetoothLeDevice[] found = new BluetoothLeDevice[1];
        BleScanner.getInstance().addCallback(new ScanCallback() {
            public void onDeviceFound(BluetoothLeDevice device) { found[0] = device; }
        });
        await(() -> found[0] != null);
        DefaultSyncManager.getInstance().bindDevice(found[0]);
        // bound once the token and the glasses' FOTA credentials are stored
        await(() -> glasses.token != null && glasses.token.equals(DefaultSyncManager.getInstance().getBondToken())
                && glasses.deviceId.equals(GlassSdk.getSettingsStore().getStringValue("fota_device_id")));
    }

    @After
    public void tearDown() {
        UpdateModule.getInstance().removeVersionCheckCallback(callback);
        DefaultSyncManager.getInstance().disconnect();
        glasses.powerOff();
        cloud.stop();
    }

    /**
     * Polls up to 400 times, each time advancing the main looper by 100 ms of virtual time and
     * sleeping 5 ms of real time so background threads can move on: at most 40 s virtual and about
     * 2 s of sleep. The final assertion carries the results so far as its message.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(results.toString(), condition.call());
    }

    /**
     * Only the first outcome counts, and clearing first keeps a late result from an earlier check
     * from being read as this one's.
     */
    private Object check() throws Exception {
        results.clear();
        UpdateModule.getInstance().checkVersion(callback);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void glassesOnAnOldVersionGetTheNewerRelease() throws Exception {
        // The returned md5 is what the offer must carry, and the three-byte payload gives size 3.
        String md5 = cloud.addRelease("TN-1", "1.0.4", new byte[] {1, 2, 3});

        // The FOTA client gets the glasses' stored credentials (as on every reconnect). The cloud
        // does not know them (2001): the phone registers anew, checks again and hands the new
        // credentials to the glasses.
        UpdateModule.getInstance().registerDeviceToFota();
        FotaUpgradeInfo offer = (FotaUpgradeInfo) check();
        assertEquals("1.0.4", offer.versionName);
        assertEquals(md5, offer.md5);
        assertEquals(3, offer.size);
        // Waiting rather than asserting lets the registration reach the cloud after the offer has
        // been reported.
        await(() -> cloud.hasDevice(glasses.deviceId));

        // Once the glasses report the released version, success carries no release and the
        // callback records "newest".
        glasses.version = "1.0.4";
        assertEquals("newest", check());

        // An invalid identity reply fails this check without blocking the next one.
        glasses.version = "";
        assertEquals("failed", check());
        glasses.version = "1.0.4";
        assertEquals("newest", check());
    }
}
