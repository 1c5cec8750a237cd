/*
 * Turns a service's callbacks into Lifecycle events on a registry it owns, delivered through a
 * Handler that posts to the front of its queue. Each new event first runs the previous pending one
 * inline. As a result, events reach the registry in call order even when the handler has not yet
 * run them.
 */
package android.arch.lifecycle;

import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Dispatches lifecycle events to a {@link android.arch.lifecycle.LifecycleRegistry}, posting each
 * one to the front of the handler's queue after running the one still pending.
 */
public class ServiceLifecycleDispatcher {
    private final LifecycleRegistry mRegistry;
    private final Handler mHandler;
    private DispatchRunnable mLastDispatchRunnable;

    public ServiceLifecycleDispatcher(@NonNull LifecycleOwner provider) {
        this.mRegistry = new LifecycleRegistry(provider);
        // The no-argument Handler binds to the calling thread's Looper, so the dispatcher must be
        // built on a thread that has one; every event then runs on that thread.
        this.mHandler = new Handler();
    }

    /**
     * Example from onServicePreSuperOnDestroy: ON_STOP is posted, then the ON_DESTROY call runs
     * the ON_STOP runnable inline and posts ON_DESTROY. When the handler later reaches the ON_STOP
     * runnable, its executed flag makes it a no-op, so STOP is delivered once and before DESTROY.
     */
    private void postDispatchRunnable(Lifecycle.Event event) {
        if (this.mLastDispatchRunnable != null) {
            this.mLastDispatchRunnable.run();
        }

        this.mLastDispatchRunnable = new DispatchRunnable(this.mRegistry, event);
        this.mHandler.postAtFrontOfQueue(this.mLastDispatchRunnable);
    }

    public void onServicePreSuperOnDestroy() {
        this.postDispatchRunnable(Lifecycle.Event.ON_STOP);
        this.postDispatchRunnable(Lifecycle.Event.ON_DESTROY);
    }

    public Lifecycle getLifecycle() {
        return this.mRegistry;
    }

    /**
     * Binding and starting both map to ON_START.
     */
    public void onServicePreSuperOnBind() {
        this.postDispatchRunnable(Lifecycle.Event.ON_START);
    }

    public void onServicePreSuperOnCreate() {
        this.postDispatchRunnable(Lifecycle.Event.ON_CREATE);
    }

    public void onServicePreSuperOnStart() {
        this.postDispatchRunnable(Lifecycle.Event.ON_START);
    }

  static class DispatchRunnable implements Runnable {
    private final LifecycleRegistry mRegistry;
    final Lifecycle.Event mEvent;
    /**
     * Set after the first run, so a runnable invoked both inline and by the handler delivers its
     * event once.
     */
    private boolean mWasExecuted = false;

    DispatchRunnable(@NonNull LifecycleRegistry registry, Lifecycle.Event event) {
      this.mRegistry = registry;
      this.mEvent = event;
    }

    @Override
    public void run() {
      if (!this.mWasExecuted) {
        this.mRegistry.handleLifecycleEvent(this.mEvent);
        this.mWasExecuted = true;
      }
    }
  }
}
