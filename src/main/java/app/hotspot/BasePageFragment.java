/*
 * Mirrors whether a child page fragment is on screen in its own LifecycleRegistry, where RESUMED
 * means visible. Visibility calls made before onResume are queued and replayed once the fragment
 * resumes, and onPause reports invisibility and clears the resumed flag. On resume the page turns
 * visible by itself only when its parent reports visible and setRootFragInScreen(true) was called.
 * Subclasses hook onBecomeVisible and onBecomeInvisible, which must call super.
 */
package app.hotspot;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.fragment.AppChildFragment;
import app.fragment.AppFragment;
import app.log.Logger;
import app.util.RunnableQueue;

/**
 * Fragment that tracks its own visibility and reports it through its own
 * lifecycle registry.
 */
public class BasePageFragment extends AppChildFragment  {

	/**
	 * False until onResume and again from onPause onward; while false, visibility calls are
	 * deferred into pendingTasks.
	 */
	private boolean resumed = false;
    private RunnableQueue pendingTasks = new RunnableQueue();

    // whether the root fragment is on screen
    private boolean rootInScreen = false;
	private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

	public void setFragmentInvisible() {
        if (!this.resumed) {
            Logger.debug("BasePageFragment", "setFragmentInvisible " + this);
            // Queues a retry of this same call; onResume replays it once resumed is true, so the
            // body below then runs.
            this.pendingTasks.add(this::setFragmentInvisible);
            return;
        }

        // ON_STOP takes the registry out of RESUMED, so isFragmentVisible is already false inside
        // onBecomeInvisible. As in onPause, only a visible fragment reports it.
        if (isFragmentVisible()) {
            this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            this.onBecomeInvisible();
        }
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		lifecycleRegistry.markState(Lifecycle.State.CREATED);
		return view;
	}

	@Override
	public void onDetach() {
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		super.onDetach();
	}

    @Override
    public void onPause() {
        if (isFragmentVisible()) {
            this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            this.onBecomeInvisible();
        }

        // Cleared only after reporting invisibility, so any later setFragmentVisible or
        // setFragmentInvisible call is queued until the next onResume.
        this.resumed = false;

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.resumed = true;
        // Replays deferred calls in the order they were queued, before the parent check below
        // runs.
        this.pendingTasks.runAll();

        // Only AppFragment and BasePageFragment parents can report visibility; any other parent,
        // or none, leaves this false and the page stays invisible.
        boolean parentFragmentInScreen = false;
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof AppFragment) {
            parentFragmentInScreen = ((AppFragment) parentFragment).isFragmentVisible();
        }else if (parentFragment instanceof BasePageFragment) {
            parentFragmentInScreen = ((BasePageFragment) parentFragment).isFragmentVisible();
        }

        if (parentFragmentInScreen && rootInScreen) {
            if (!isFragmentVisible()) {
                // ON_RESUME is sent after the callback here, so isFragmentVisible still returns
                // false inside onBecomeVisible, unlike in setFragmentVisible.
                onBecomeVisible();
                this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            }
        }
    }

	public void setFragmentVisible() {
        if (!this.resumed) {
            Logger.debug("BasePageFragment", "setFragmentVisible " + this);
            this.pendingTasks.add(this::setFragmentVisible);
            return;
        }

	    // Current visibility is not checked, so each call sends ON_RESUME and runs onBecomeVisible
	    // again.
	    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        this.onBecomeVisible();
	}

	@CallSuper
	protected void onBecomeInvisible() {
        Logger.debugf("BasePageFragment", "%s become invisible", this);
	}

	@CallSuper
	protected void onBecomeVisible() {
	    Logger.debugf("BasePageFragment", "%s become visible", this);
	}

	public boolean isFragmentVisible() {
	    return this.lifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED;
	}

	@CallSuper
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
	}

    /**
     * Read only in onResume; setting it does not by itself change visibility.
     */
    public void setRootFragInScreen(boolean inScreen) {
        this.rootInScreen = inScreen;
    }
}
