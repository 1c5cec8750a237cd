/*
 * Wraps a Robolectric activity controller so tests act like a user: they find views by visible
 * text or content description, click, type, wait and take screenshots. Every lookup goes through
 * top(), which prefers a showing dialog's window over the activity's, and through recursive walks
 * that skip views that are not shown. Waiting advances the main looper's clock in 100 ms steps, so
 * the app's delayed posts run without real delays. The main constructor starts the process
 * lifecycle, the in-process sync service and the phone media store, and sets Bluetooth, location
 * and permission state before it builds the activity.
 */
package com.zenvevio.glass.app.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.arch.lifecycle.ProcessLifecycleTestSupport;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.plugin.externalshare.Plugin;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.common.AppProperties;
import glasses.GlassesStandIn;
import host.AndroidHost;
import host.PhoneMediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's activity as a user would and reads what is on its screen.
 */
public class Screen {

    /**
     * The controller owns the activity; every lookup reaches it through activity().
     */
    public final ActivityController<? extends Activity> controller;

    /**
     * Phone as set up by a user who already agreed to the privacy policy (unless firstRun) and saw
     * the quick start: Bluetooth and location on, location permission granted.
     */
    public Screen(boolean firstRun) {
        this(MainActivity.class, firstRun);
    }

    public Screen(Class<? extends Activity> activityClass, boolean firstRun) {
        Application app = RuntimeEnvironment.getApplication();
        ProcessLifecycleTestSupport.start();
        // the app's start-up observers were added to the lifecycle the line above replaced
        ProcessLifecycleOwner.get().getLifecycle().addObserver(DataCenter.getInstance());
        // The sync service LQApplication binds runs in this process.
        AndroidHost.serveSyncService(app);
        // The bind comes after serveSyncService, so there is an in-process service to answer it.
        DefaultSyncManager.getInstance().bindSyncService(app);
        PhoneMediaStore.serve();
        // Bluetooth, GPS and the location permission are set before the activity is built, so its
        // start-up already sees them on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both keys are left unset on a first run, which is how StartApp reaches the privacy
        // screen.
        if (!firstRun) {
            DataCenter.getOperator().putInt(289, 1);
            DataCenter.getOperator().putInt(279, 1);
        }
        // The idle before the build lets the lifecycle and service start-up posts run first. The
        // idle after it lets the work posted by setup produce the first screen.
        idle();
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(activityClass).setup();
        idle();
    }

    /** LQApplication's share start-up steps, for tests that start a share page without the app. */
    public static void startShareModule() {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, "glass");
        DataCenter.getInstance().init(app);
        new Plugin().init();
    }

    /** Reads the screen of an activity a test started. */
    public Screen(ActivityController<? extends Activity> controller) {
        // This constructor does no app start-up; the test that built the controller did its own.
        this.controller = controller;
    }

    public Activity activity() {
        return controller.get();
    }

    public static void idle() {
        // Five steps of 100 ms move the main looper's clock 500 ms ahead and run every post due in
        // that span. Anything delayed longer needs until.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the app until the condition holds, at most 20 s. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 100 ms of looper time give the 20 s limit. The 5 ms real sleep gives
        // threads outside the looper time to post their results.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // The condition is checked once more after the loop, so a result from the last round still
        // counts.
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Waits until the text is on screen. */
    public void waitFor(String text) throws Exception {
        try {
            until(() -> find(top(), text) != null);
        } catch (AssertionError e) {
            // The timeout is re-thrown with the texts of top(), for example: no "Import now" in
            // [Gallery, Glasses].
            throw new AssertionError("no \"" + text + "\" in " + texts(top()));
        }
    }

    public boolean shows(String text) {
        return find(top(), text) != null;
    }

    /** Adds the glasses as a user does and opens the glasses tab (it shows the gallery after a bind). */
    public void addGlasses(GlassesStandIn glasses) throws Exception {
        // Each click first waits for its label, so the device entry only has to appear within
        // until's limit.
        click("Add glasses");
        click("ZENVEVIO-5A1C");
        until(() -> glasses.token != null && DefaultSyncManager.getInstance().isServiceConnected());
        click("Glasses");
    }

    /** The first shown view of that type. */
    public <T extends View> T view(Class<T> type) {
        return first(top(), type);
    }

    /**
     * The search is depth-first in child order and returns the first match. A view that is not
     * shown cuts off its whole subtree, because isShown also requires visible ancestors.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown TextView with exactly this text. */
    public TextView label(String text) {
        // Returns null when nothing matches.
        return (TextView) find(top(), text);
    }

    /** Types into the input field on screen. */
    public void type(String text) {
        // view returns null when no input field is shown, so calling type then throws a
        // NullPointerException.
        view(EditText.class).setText(text);
        idle();
    }

    /** The shown dialog's window, or the activity's. */
    public View top() {
        // The latest dialog counts only while it is showing; once it is dismissed, lookups fall
        // back to the activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /**
     * Only non-empty texts are collected, in the same depth-first order find searches, so the list
     * reads the screen top-down by hierarchy.
     */
    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the shown view whose text is exactly the given one. */
    public void click(String text) throws Exception {
        waitFor(text);
        // waitFor returns nothing, so find runs again. The null check below covers the text
        // vanishing between the two lookups.
        View view = find(top(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(top()));
        }
        // A label clicks the row or button that holds it.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // The idle after each click runs the click's posted effects before the test's next step.
        idle();
    }

    /**
     * A TextView matches by its text, using contentEquals so styled text also matches. Any other
     * view matches by content description, and equals is false when that description is null.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView ? text.contentEquals(((TextView) view).getText())
                : text.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the activity and any dialog over it into target/&lt;name&gt;.png. */
    public File screenshot(String name) throws Exception {
        View decor = activity().getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, so the activity must already be visible and
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        View top = top();
        if (top != decor) {
            // A showing dialog gets a black dim at alpha 0x80, about half of 0xFF, and is drawn
            // centred. For example, a 1080-wide screen and an 800-wide dialog shift the dialog
            // right by 140.
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((decor.getWidth() - top.getWidth()) / 2f, (decor.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must already exist
        // because FileOutputStream does not create folders.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
