package android.arch.lifecycle;

import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Dispatches lifecycle events to a {@link android.arch.lifecycle.LifecycleRegistry}, posting each
 * one to the front of the handler's queue after running the one still pending.
 */
public class ServiceLifecycleDispatcher {
    private final LifecycleRegistry a;
    private final Handler b;
    private DispatchRunnable c;

    /**
     * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
     * has one.
     */
    public ServiceLifecycleDispatcher(@NonNull LifecycleOwner provider) {
        this.a = new LifecycleRegistry(provider);
        this.b = new Handler();
    }

    /**
     * The pending event runs first, so events reach the registry in call order even if the handler
     * has not run yet. The runnable's flag keeps the handler from repeating it.
     */
    private void postDispatchRunnable(Lifecycle.Event event) {
        if (this.c != null) {
            this.c.run();
        }

        this.c = new DispatchRunnable(this.a, event);
        this.b.postAtFrontOfQueue(this.c);
    }

    /**
     * ON_STOP then ON_DESTROY. The second post runs the first immediately.
     */
    public void onServicePreSuperOnDestroy() {
        this.postDispatchRunnable(Lifecycle.Event.ON_STOP);
        this.postDispatchRunnable(Lifecycle.Event.ON_DESTROY);
    }

    public Lifecycle getLifecycle() {
        return this.a;
    }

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
    private final LifecycleRegistry a;
    final Lifecycle.Event b;
    private boolean c = false;

    DispatchRunnable(@NonNull LifecycleRegistry registry, Lifecycle.Event event) {
      this.a = registry;
      this.b = event;
    }

    @Override
    public void run() {
      // Runs at most once, whether called directly or by the handler.
      if (!this.c) {
        this.a.handleLifecycleEvent(this.b);
        this.c = true;
      }
    }
  }
}
