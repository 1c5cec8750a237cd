/*
 * Restarts the process lifecycle for each test by putting the library's static and singleton state
 * back to how it is before any activity starts, and then running the initializer provider.
 * Reflection is used because the fields are private to the library classes.
 */
package android.arch.lifecycle;

import android.content.Context;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts the process lifecycle for the current test, as the manifest provider does on a device.
 * Robolectric gives each test a new Application, but the library keeps its process state in
 * statics that it sets up once per class loader; without the reset a second test that starts it
 * fails with a NullPointerException in ProcessLifecycleOwner's activity callback.
 */
public final class ProcessLifecycleTestSupport {
    public static void start() {
        try {
            ((AtomicBoolean) field(LifecycleDispatcher.class, "sInitialized").get(null)).set(false);
            ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
            // Zero started and zero resumed activities, with pause and stop already sent, is the
            // state of a process that has no visible activity, so the first activity counts as the
            // first start.
            field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(owner, 0);
            field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(owner, 0);
            field(ProcessLifecycleOwner.class, "mPauseSent").setBoolean(owner, true);
            field(ProcessLifecycleOwner.class, "mStopSent").setBoolean(owner, true);
            // A fresh registry drops the state and observers left by earlier tests, so it starts
            // again from its initial state.
            field(ProcessLifecycleOwner.class, "mRegistry").set(owner, new LifecycleRegistry(owner));
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field in the library makes every test that relies on this reset
            // fail here, with the reflection error as the cause.
            throw new IllegalStateException(e);
        }
        // The provider runs the same initialization as on a device: it registers the dispatcher
        // and attaches the owner to the Application.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    /**
     * Looks up a declared field, private ones included, on that exact class only (not its
     * superclasses), and makes it accessible.
     */
    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
