package com.zenvevio.glass.app.main;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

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
public class AddGlassesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final TestScheduler clock = new TestScheduler();
    private GlassesStandIn glasses;
    private Screen screen;

    @Before
    public void setUp() throws Exception {
        glasses = new GlassesStandIn(folder.newFolder("glasses"));
        RxJavaHooks.setOnComputationScheduler(scheduler -> clock);
        screen = new Screen(false);
        screen.click("Add glasses");
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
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
        Screen.until(() -> "Glasses added".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(glasses.address, DefaultSyncManager.getInstance().getBondAddress());
    }
}
