/*
 * Keeps a headless fragment attached to an activity under a fixed tag and turns the fragment's own
 * lifecycle callbacks into Lifecycle events on the activity's LifecycleRegistry. injectIfNeededIn
 * adds the fragment at most once per fragment manager, and get finds it again by the same tag. For
 * create, start and resume, the optional process listener is told first and the registry second.
 * Pause, stop and destroy go only to the registry, and destroy drops the listener afterwards.
 */
package android.arch.lifecycle;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.RestrictTo;

/**
 * A dummy Fragment (which doesn't appear in UI) that reports lifecycle events to
 * {@link LifecycleRegistry}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ReportFragment extends Fragment {
    /**
     * Optional listener set through setProcessListener; null means only the activity's registry is
     * notified. It is cleared in onDestroy so the fragment no longer holds it.
     */
    private ReportFragment.ActivityInitializationListener mProcessListener;

    /**
     * Resolves the registry from the host activity on every call, so an event is dropped while
     * getActivity returns null, because neither instanceof check passes. A LifecycleRegistryOwner
     * is served first. A plain LifecycleOwner is served only when its lifecycle really is a
     * LifecycleRegistry; otherwise the event is dropped.
     */
    private void dispatch(Lifecycle.Event event) {
        Activity activity = this.getActivity();
        if (activity instanceof LifecycleRegistryOwner) {
            ((LifecycleRegistryOwner)activity).getLifecycle().handleLifecycleEvent(event);
            return;
        }

        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner)activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry)lifecycle).handleLifecycleEvent(event);
            }
        }

    }

    /**
     * Adds the fragment only when no fragment carries the tag, so repeated calls for the same
     * activity leave a single instance.
     */
    public static void injectIfNeededIn(Activity activity) {
        FragmentManager manager = activity.getFragmentManager();
        if (manager.findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            manager.beginTransaction().add(new ReportFragment(), "android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            // Runs the committed add at once. Without it, a second call made before the
            // transaction ran would not find the tag and would add a second fragment.
            manager.executePendingTransactions();
        }

    }

    /**
     * The listener gets onCreate before the registry sees ON_CREATE; onStart and onResume use the
     * same listener-first order.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.dispatchCreate(this.mProcessListener);
        this.dispatch(Lifecycle.Event.ON_CREATE);
    }

    /**
     * ON_DESTROY is dispatched before the listener is cleared. A later onActivityCreated finds no
     * listener until setProcessListener is called again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.dispatch(Lifecycle.Event.ON_DESTROY);
        this.mProcessListener = null;
    }

    /**
     * Pause and stop have no listener callback; only the registry is told.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.dispatch(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.dispatchResume(this.mProcessListener);
        this.dispatch(Lifecycle.Event.ON_RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.dispatchStart(this.mProcessListener);
        this.dispatch(Lifecycle.Event.ON_START);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.dispatch(Lifecycle.Event.ON_STOP);
    }

    /**
     * The three dispatch helpers skip the call on a null listener, which is the state before
     * setProcessListener and after onDestroy.
     */
    private void dispatchCreate(ReportFragment.ActivityInitializationListener callback) {
        if (callback != null) {
            callback.onCreate();
        }

    }

    private void dispatchResume(ReportFragment.ActivityInitializationListener callbacks) {
        if (callbacks != null) {
            callbacks.onResume();
        }

    }

    private void dispatchStart(ReportFragment.ActivityInitializationListener callbacks) {
        if (callbacks != null) {
            callbacks.onStart();
        }

    }

    /**
     * Returns null until injectIfNeededIn has added the fragment to this activity. The tag must
     * match the one in injectIfNeededIn.
     */
    static ReportFragment get(Activity activity) {
        return (ReportFragment)activity.getFragmentManager().findFragmentByTag("android.arch.lifecycle.LifecycleDispatcher.report_fragment_tag");
    }

    /**
     * Takes effect from the next lifecycle callback; callbacks already delivered are not replayed.
     */
    void setProcessListener(ReportFragment.ActivityInitializationListener callback) {
        this.mProcessListener = callback;
    }

    // Notified before the matching lifecycle event is dispatched.
    interface ActivityInitializationListener {
        void onCreate();

        void onResume();

        void onStart();
    }
}
