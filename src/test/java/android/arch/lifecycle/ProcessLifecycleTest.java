/*
 * Checks that the process-wide lifecycle still tracks activities when the project's own
 * ReportFragment is on the class path. The test first starts the process lifecycle through the
 * support class, then expects CREATED with no activity, RESUMED while one activity is set up, and
 * CREATED again once that activity is paused and stopped.
 */
package android.arch.lifecycle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The tree's ReportFragment copy replaces the library's: the process lifecycle must still run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessLifecycleTest {
    @Test
    public void processFollowsActivityStartAndStop() {
        // This must run before the owner is read: it rebuilds the owner's registry, so a registry
        // fetched earlier would be discarded.
        ProcessLifecycleTestSupport.start();
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        assertEquals(Lifecycle.State.CREATED, lifecycle.getCurrentState());

        // setup() takes the activity through create, start and resume, which raises the process
        // state to RESUMED.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, lifecycle.getCurrentState());

        activity.pause().stop();
        // The process owner sends its pause and stop after a delay rather than at once, so the
        // main looper is advanced one second before the state is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Lifecycle.State.CREATED, lifecycle.getCurrentState());
    }
}
