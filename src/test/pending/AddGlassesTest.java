package com.zenvevio.glass.app.main;

import android.app.Application;

import com.zenvevio.glass.app.LqGlassEventReceiver;
import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import app.bind.SearchGlassFragment;
import app.ble.scan.BleScanner;
import app.common.AppProperties;
import app.glass.core.GlassSdk;
import app.util.PasswordEncoder;
import glasses.GlassesStandIn;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;

/**
 * Add glasses from the search list: none found, a failed bind, password, confirm on the glasses,
 * bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AddGlassesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestScheduler clock = new TestScheduler();
    private GlassesStandIn glasses;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        // what LQApplication starts, until it is in the build; other tests in this JVM may have
        // started the scanner already, which a device process does only once
        freshScanner();
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, folder.newFolder("app").getPath());
        DataCenter.getInstance().init(app);
        GlassSdk.getInstance().init(app, new LqGlassEventReceiver());
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        Host.root = new SearchGlassFragment();
        screen = new Screen(Host.class, false);
    }

    @After
    public void tearDown() throws Exception {
        RxJavaHooks.reset();
        freshScanner();
    }

    private static void freshScanner() throws Exception {
        Constructor<BleScanner> constructor = BleScanner.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = BleScanner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    @Test
    public void eachOutcomeOfAddingGlasses() throws Exception {
        // none found within 15 s
        screen.waitFor("Searching for glasses…");
        clock.advanceTimeBy(15, TimeUnit.SECONDS);
        screen.waitFor("No glasses found");
        screen.click("OK");
        glasses.powerOn();

        // the bind fails
        glasses.bindError = -7;
        screen.click("ZENVEVIO-5A1C");
        screen.waitFor("Could not add the glasses");
        screen.click("OK");

        // password needed, then a confirm on the glasses
        glasses.bindError = 0;
        glasses.password = PasswordEncoder.encode("secret");
        glasses.askConfirm = true;
        screen.click("ZENVEVIO-5A1C");
        screen.waitFor("Enter the glasses password");
        screen.type("guess1");
        screen.click("OK");
        screen.waitFor("Wrong password");
        screen.type("secret");
        screen.click("OK");
        screen.waitFor("Confirm the connection on the glasses");
        glasses.confirm(true);

        // bound
        Screen.until(() -> glasses.token != null && DefaultSyncManager.getInstance().isServiceConnected());
        Screen.idle();
        assertEquals("Glasses added", ShadowToast.getTextOfLatestToast());
        assertEquals(glasses.address, DefaultSyncManager.getInstance().getBondAddress());
    }
}
