/*
 * Walks the phone through finding, binding and using a GlassesStandIn, with every outcome checked
 * through a shared event list. setUp serves the sync service and starts the SDK with a receiver
 * that writes each GATT state name and each bind result into events. Then it powers on the
 * glasses. The test runs the failing binds in order, then a password bind that needs confirmation,
 * then a disconnect and reconnect. It then runs scenes over the link, and finally opens and closes
 * a TCP link. Each step waits for the event or state the step before it caused.
 */
package glass.control;

import android.app.Application;
import android.os.IBinder;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.ISyncService;
import com.zenvevio.glass.sdk.sync.GlassEventReceiver;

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

import app.ble.scan.BleScanner;
import app.ble.scan.ScanCallback;
import app.device.GattSyncManager;
import app.glass.core.GlassSdk;
import glasses.GlassesStandIn;
import host.AndroidHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlassLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds state names plus "failed <reason>", "bound <needPassword>" and "confirm"; the await
     * conditions match these exact forms.
     */
    private final List<String> events = new ArrayList<>();
    private GlassesStandIn glasses;
    private IBinder syncService;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        syncService = AndroidHost.serveSyncService(app);
        GlassSdk.getInstance().init(app, new GlassEventReceiver() {
            protected void onGattStateChanged(GattSyncManager.State oldState, GattSyncManager.State newState, int result, Object data) {
                events.add(newState.name());
            }
            protected void onBindFailed(int reason) { events.add("failed " + reason); }
            protected void onBindCompleted(boolean needPassword) { events.add("bound " + needPassword); }
            protected void onNeedUserConfirm() { events.add("confirm"); }
            protected void onSystemStatus(GlassSystemStatusEvent event) { }
            protected void onRecordingStarted() { }
            protected void onRecordingStopped() { }
        });
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        glasses.powerOn();
    }

    /**
     * Up to 400 rounds of 100 ms looper time and a 5 ms sleep each; on failure the message shows
     * every event recorded so far.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(events.toString(), condition.call());
    }

    @Test
    public void phoneFindsBindsAndUsesTheGlasses() throws Exception {
        final BluetoothLeDevice[] found = new BluetoothLeDevice[1];
        BleScanner.getInstance().addCallback(new ScanCallback() {
            public void onDeviceFound(BluetoothLeDevice device) { found[0] = device; }
        });
        await(() -> found[0] != null);
        assertEquals(glasses.name, found[0].getName());

        DefaultSyncManager sync = DefaultSyncManager.getInstance();
        ISyncService link = ISyncService.SyncServiceStub.asInterface(syncService);
        // No device name is reported before any bind.
        assertNull(link.getDeviceName());
        // a channel that cannot be bound ends the attempt, and the next bind goes ahead
        glasses.channelWorks = false;
        sync.bindDevice(found[0]);
        // With the channel failing, the attempt must pass through STATE_BINDING_CHANNEL and end on
        // STATE_IDLE with no link, so the next bind can start.
        await(() -> events.contains("STATE_BINDING_CHANNEL")
                && events.get(events.size() - 1).equals("STATE_IDLE") && !glasses.isLinked());
        glasses.channelWorks = true;
        // A bind error set on the glasses is expected to reach onBindFailed unchanged, as "failed
        // -7".
        glasses.bindError = -7;
        sync.bindDevice(found[0]);
        await(() -> events.contains("failed -7") && !glasses.isLinked());
        glasses.powerOff();
        sync.bindDevice(found[0]);
        await(() -> events.contains("failed -1"));
        glasses.powerOn();
        glasses.bindError = 0;
        glasses.password = "secret";
        sync.bindDevice(found[0]);
        await(() -> events.contains("failed -4"));
        sync.bindDeviceWithPassword(glasses.address, "guess");
        await(() -> events.contains("failed -3"));
        glasses.askConfirm = true;
        // With askConfirm set, the correct password leads to a confirm request, and only
        // glasses.confirm(true) lets the bind complete as "bound true".
        sync.bindDeviceWithPassword(glasses.address, "secret");
        await(() -> events.contains("confirm"));
        glasses.confirm(true);
        await(() -> events.contains("bound true"));
        // The bond token held by the sync manager must equal the one the glasses issued.
        assertEquals(glasses.token, sync.getBondToken());

        sync.disconnect();
        await(() -> !glasses.isLinked() && !sync.isServiceConnected());
        // After disconnecting, the bonded device reconnects without a new bind, and the host link
        // then reports the glasses' name.
        sync.connectBondedDevice();
        await(sync::isServiceConnected);
        assertEquals(glasses.name, link.getDeviceName());

        glasses.batteryLevel = 41;
        // Each scene reads from or writes to the glasses over the link: battery 41 comes back in
        // the status, and volume 9 set by one scene is read back by another.
        GlassSystemStatusEvent status = new SystemStatusScene().call();
        assertEquals(41, status.batteryLevel);
        assertTrue(new SetSystemVolumeScene(9).call());
        assertEquals(9, new AdvanceDeviceInfoScene().call().systemVolume);
        FeatureModule.getInstance().takePhoto();
        assertEquals(1, new GetMediaCountScene().call().pictureCount);

        // Opens a TCP link to the glasses' port on loopback; a photo taken on the glasses then
        // counts as the second picture.
        sync.sendRequest("127.0.0.1", glasses.tcpPort());
        await(glasses::isTcpLinked);
        glasses.takePhoto();
        assertEquals(2, new GetMediaCountScene().call().pictureCount);
        // A null address and port 0 drop the TCP link, and the count query still answers 2
        // afterward.
        sync.sendRequest(null, 0);
        await(() -> !glasses.isTcpLinked());
        assertEquals(2, new GetMediaCountScene().call().pictureCount);
    }
}
