/*
 * Runs the app's live-streaming screens end to end against servers on the loopback interface and a
 * simulated pair of glasses. The first setUp in the class brings up app properties, the data
 * store, the sync service and the SDK, then powers the glasses on, waits for the BLE scan to find
 * them, binds them and waits for the bind callback. Later tests reuse that static binding and only
 * build a new Host activity. Each test opens a live fragment, answers the hotspot step with the
 * glasses' TCP port, and polls until the glasses and the fake service report the stream started
 * and then stopped.
 */
package app.calriza;

import android.app.Activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import com.zenvevio.glass.share.login.QQLoginActivity;
import com.zenvevio.glass.plugin.externalshare.Plugin;
import com.zenvevio.glass.app.prefs.AppPrefs;
import android.widget.EditText;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.livepreview.LiveDisplayBaseFragment;
import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.sync.GlassEventReceiver;
import com.zenvevio.glass.app.main.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.os.PowerManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import qzone.QzoneServer;
import youtube.YouTubeServer;
import org.json.JSONObject;
import qq.QqLoginRequest;
import app.eventbus.EventBus;
import java.util.concurrent.Callable;

import app.ble.scan.BleScanner;
import app.common.AppProperties;
import app.ble.scan.ScanCallback;
import app.device.GattSyncManager;
import app.glass.core.GlassSdk;
import glasses.GlassesStandIn;
import host.AndroidHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// Native graphics gives this class its own sandbox: the app's BLE layer inits once per sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTest {
    // Bound once: the app's BLE layer is set up once per process.
    private static GlassesStandIn glasses;
    /**
     * A new Host activity is built before every test, while the glasses binding is kept for the
     * whole class.
     */
    private Host host;

    // The glasses are bound and linked, as on the connected page.
    @Before
    public void setUp() throws Exception {
        // A non-null glasses field means an earlier test already ran the one-time setup in this
        // sandbox, so only the activity is rebuilt.
        if (glasses != null) {
            host = Robolectric.buildActivity(Host.class).setup().get();
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "glass");
        DataCenter.getInstance().init(app);
        AndroidHost.serveSyncService(app);
        // Single-element arrays let the anonymous callbacks record a result that the polling
        // lambdas can then read.
        final boolean[] bound = new boolean[1];
        GlassSdk.getInstance().init(app, new GlassEventReceiver() {
            protected void onGattStateChanged(GattSyncManager.State o, GattSyncManager.State n, int r, Object p) { }
            protected void onBindFailed(int reason) { }
            protected void onBindCompleted(boolean needPassword) { bound[0] = true; }
            protected void onNeedUserConfirm() { }
            protected void onSystemStatus(GlassSystemStatusEvent event) { }
            protected void onRecordingStarted() { }
            protected void onRecordingStopped() { }
        });
        // The glasses keep their files in a new temporary directory and are assigned before
        // binding, so a failed bind is not retried by the next test.
        glasses = new GlassesStandIn(Files.createTempDirectory("glasses").toFile());
        glasses.powerOn();
        final BluetoothLeDevice[] found = new BluetoothLeDevice[1];
        BleScanner.getInstance().addCallback(new ScanCallback() {
            public void onDeviceFound(BluetoothLeDevice device) { found[0] = device; }
        });
        // Binding needs a device found by the scanner, so this waits until the scan callback has
        // stored one.
        await(() -> found[0] != null);
        DefaultSyncManager.getInstance().bindDevice(found[0]);
        // The bind counts as done only when onBindCompleted fires; a failed bind leaves the flag
        // false and the wait fails.
        await(() -> bound[0]);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * Polls the condition up to 1000 times, each time advancing the main looper by 100 ms of
     * looper time and sleeping 10 ms so background threads can run. That gives at most 100 s of
     * looper time and about 10 s of real sleep, and the final assertion fails if the condition
     * still does not hold.
     */
    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    // The phone's hotspot screen hands back the glasses' channel.
    private void apConnected(LiveDisplayBaseFragment fragment) {
        Bundle channel = new Bundle();
        // The channel points the fragment at the glasses' own TCP server on the loopback
        // interface, using the port that GlassesStandIn reports.
        channel.putString("ip_address", "127.0.0.1");
        channel.putInt("tcp_channel_port", glasses.tcpPort());
        // This delivers the result for the request code of the phone-hotspot step, the same path a
        // real hotspot screen would take.
        fragment.onFragmentFinish(R.id.request_code_connect_mobile_ap, Activity.RESULT_OK, null, channel);
    }

    @Test
    public void localPreviewShowsTheGlassesStream() throws Exception {
        LivePrepareFragment preview = new LivePrepareFragment();
        host.startFragment(preview);
        await(preview::isResumed);
        View mask = preview.getView().findViewById(R.id.layout_mask);
        apConnected(preview);
        // The glasses report a live URL once the stream reaches them, and the preview's mask must
        // be hidden by then.
        await(() -> glasses.liveUrl != null && mask.getVisibility() == View.INVISIBLE);

        // Tapping back must end the stream, which the glasses show by clearing their live URL.
        preview.getView().findViewById(R.id.icon_back).performClick();
        await(() -> glasses.liveUrl == null);
    }

    @Test
    public void qzoneLiveOpensARoomAndRelaysToItsIngest() throws Exception {
        // The system property sends the app's Qzone host to the local QzoneServer, and the QQ
        // package is installed so the app goes ahead with the QQ login path.
        new Plugin().init();
        QzoneServer qzone = new QzoneServer(1000);
        System.setProperty("host.h5.qzone.qq.com", qzone.url());
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(host.getPackageManager()).installPackage(qq);
        EventBus.getDefault().post(new QqLoginRequest(host, false, null));
        // The login request starts QQLoginActivity; building it from the started intent completes
        // the login that the live screen needs.
        Robolectric.buildActivity(QQLoginActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Clearing the first-run flag skips the screen's first-time prompt, so the start button
        // goes straight to creating the room.
        AppPrefs.putBoolean("app_first_qzone_live", false);
        QZoneLiveFragment live = new QZoneLiveFragment();
        host.startFragment(live);
        await(live::isResumed);
        ((EditText) live.getView().findViewById(R.id.edit_live_describe)).setText("on the hill");
        live.getView().findViewById(R.id.start_live).performClick();
        // Start is done only when the server holds a room with the typed description and the
        // fragment has the publish URL it got back.
        await(() -> qzone.rooms().containsValue("on the hill") && live.publishUrl != null);

        apConnected(live);
        // Exactly one stream must reach the server's ingest once the glasses have joined.
        await(() -> glasses.liveUrl != null && qzone.ingest().published().size() == 1);
        // The stop-publish result must both close the room on the server and stop the stream on
        // the glasses.
        live.onFragmentFinish(R.id.request_code_stop_base_live_publish, Activity.RESULT_OK, null, null);
        await(() -> qzone.rooms().isEmpty() && glasses.liveUrl == null);
        // The property is process-wide, so it is cleared here to keep it out of later tests.
        System.clearProperty("host.h5.qzone.qq.com");
        qzone.stop();
    }

    // Starts a YouTube live against the API at that address, on the account the user picks.
    private YouTubeLiveFragment startYouTubeLive(String api) throws Exception {
        // Points the app's Google APIs host at the given server, and gives it an account under the
        // app's own context, since that context was fixed during the class's first setup.
        System.setProperty("host.www.googleapis.com", api);
        // a Google account on the phone, as the app's context (set up once per process) sees it
        shadowOf(AccountManager.get(AppProperties.getInstance().getContext())).addAccount(new Account("me@example.com", "com.google"));
        AppPrefs.putBoolean("app_first_youtube_live", false);
        YouTubeLiveFragment live = new YouTubeLiveFragment();
        host.startFragment(live);
        await(live::isResumed);
        ((EditText) live.getView().findViewById(R.id.edit_live_describe)).setText("on the hill");
        live.getView().findViewById(R.id.start_live).performClick();
        // the user picks the account in the chooser
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        return live;
    }

    @Test
    public void youTubeLiveShowsTheFailureOfAnErrorThatIsNotJson() throws Exception {
        // Port 0 lets the system pick a free port; every request gets status 503 with no body, so
        // the error text cannot be parsed as JSON.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        api.start();
        YouTubeLiveFragment live = startYouTubeLive("http://127.0.0.1:" + api.getAddress().getPort());
        // The screen must still show its failure toast instead of failing while it reads the error
        // body.
        await(() -> "Creating the YouTube live stream failed".equals(ShadowToast.getTextOfLatestToast()));
        live.finish();
        System.clearProperty("host.www.googleapis.com");
        api.stop(0);
    }

    // Typing over a selection of a full description, then the live closed after a rotation.
    @Test
    public void describeTypedOverASelectionAndLocksFreedAfterARotation() throws Exception {
        // This test uses its own Host controller so it can recreate the activity.
        ActivityController<Host> phone = Robolectric.buildActivity(Host.class).setup();
        phone.get().startFragment(new YouTubeLiveFragment());
        await(() -> !phone.get().getSupportFragmentManager().getFragments().isEmpty());
        // The most recent wake lock is the one the live screen took when it opened.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        EditText describe = phone.get().findViewById(R.id.edit_live_describe);
        // %0100d pads 0 with zeros to 100 characters, a full description.
        String full = String.format("%0100d", 0);
        describe.setText(full);
        // Replacing characters 0 to 10 with "new" models typing over a selection; the result is
        // "new" followed by 90 zeros, 93 characters in total.
        describe.getText().replace(0, 10, "new");
        assertEquals("new" + full.substring(10), describe.getText().toString());

        // After recreation the fragment manager holds the restored fragment, and finishing that
        // instance must release the lock taken before the rotation.
        phone.recreate();
        shadowOf(getMainLooper()).idle();
        ((YouTubeLiveFragment) phone.get().getSupportFragmentManager().getFragments().get(0)).finish();
        assertFalse(lock.isHeld());
    }

    @Test
    public void youTubeLiveOnTheChosenAccountRelaysToItsIngest() throws Exception {
        YouTubeServer youtube = new YouTubeServer();
        YouTubeLiveFragment live = startYouTubeLive(youtube.url());
        // The publish URL must be built from the ingest address that the server handed out for
        // this stream.
        await(() -> live.publishUrl != null && live.publishUrl.startsWith(youtube.ingest().address("live2")));

        apConnected(live);
        await(() -> glasses.liveUrl != null && youtube.ingest().published().size() == 1);
        // the live's link, shared from its screen, names the broadcast
        live.getView().findViewById(R.id.icon_share).performClick();
        // Sharing starts a chooser that wraps a send intent, and the link is in that inner
        // intent's text.
        String text = shadowOf(host).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The broadcast id is the last path segment of the shared link, and the server returns the
        // broadcast it stored under that id.
        JSONObject broadcast = youtube.broadcast(text.substring(text.lastIndexOf('/') + 1));
        assertEquals("on the hill", broadcast.getJSONObject("snippet").getString("title"));
        live.onFragmentFinish(R.id.request_code_stop_base_live_publish, Activity.RESULT_OK, null, null);
        // Stopping must move the server's broadcast to complete and stop the glasses' stream.
        await(() -> "complete".equals(broadcast.getJSONObject("status").getString("lifeCycleStatus")) && glasses.liveUrl == null);
        System.clearProperty("host.www.googleapis.com");
        youtube.stop();
    }
}
