/*
 * Base fragment that runs a one-child navigation stack, keeping its own Lifecycle that tracks
 * whether it is the visible top screen rather than just resumed by the system. A parent learns of
 * a new child through onAppFragmentChildAttach, which drops the parent to CREATED and makes the
 * child visible. Finishing pops the back stack, then posts the detach notice and the result to the
 * parent, which resumes itself and routes the result by request code. Starts and finishes that
 * cannot run yet are stored in PendingActionSaver under the fragment tag and replayed from
 * dispatchVisible, while work needing a resumed fragment waits in pendingTasks until onResume.
 */
package app.fragment;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import app.log.Logger;
import app.navigation.Route;
import app.res.IdRes;
import app.state.PendingActionSaver;
import app.util.RunnableQueue;

import java.util.List;

public abstract class AppFragment extends Fragment implements FragmentFinishListener, AppChildFragmentReq, AppFragmentChildListener {

    /**
     * Same values as Activity.RESULT_OK and RESULT_CANCELED; a fragment that finishes without
     * setResult reports RESULT_CANCELED.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    /**
     * The presence of this argument marks a fragment started for a result; notifyResultToParent
     * checks for the key, not a value, and getRequestCode returns -1 when it is absent.
     */
    public static final String KEY_REQ_CODE = "appfragment:reqcode";
    public static final String FRAGMENT_DISABLE_TRANSIT_ANIM = "fragment_disable_transit_anim";
    public static final String FRAGMENT_TRANSIT_ANIM_ENTER = "fragment_transit_anim_enter";
    public static final String FRAGMENT_TRANSIT_ANIM_EXIT = "fragment_transit_anim_exit";
    public static final String FRAGMENT_TRANSIT_ANIM_POP_ENTER = "fragment_transit_anim_pop_enter";
    public static final String FRAGMENT_TRANSIT_ANIM_POP_EXIT = "fragment_transit_anim_pop_exit";
    public static final String FRAGMENT_KEEP_STATUS_BAR = "fragment_keep_status_bar";

    /**
     * Written by setResult under the instance lock and read when the result is posted to the
     * parent after finishing.
     */
    private int resultCode = RESULT_CANCELED;
    private Bundle resultData = null;

    /**
     * resumed follows onResume and onPause and is also cleared by onSaveInstanceState; stateSaved
     * makes doFinish record the finish instead of popping, until the next onResume.
     */
    private boolean resumed = false;
    private boolean stateSaved = false;
    private boolean finishOnBackKey = true;

    /**
     * Separate from the system lifecycle: RESUMED means this is the visible top fragment, CREATED
     * means covered or paused, DESTROYED means finished.
     */
    private LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    /**
     * Key for PendingActionSaver entries; restored from saved state in onViewCreated so recorded
     * actions still match after recreation.
     */
    private String fragmentTag = toString();
    private FragmentFinishListener parentCallback = null;
    private AppFragmentChildListener childListener = null;
    /**
     * At most one child at a time; startFragment refuses a second while this is set.
     */
    private AppFragment childFragment;
    /**
     * Read only for a root fragment (no parent fragment); nested fragments take the root's value
     * through isInScreen.
     */
    private boolean inScreen = false;

    /**
     * Maps request codes to the nested AppChildFragment waiting on that result; an entry is
     * removed on delivery, and a repeated code replaces the earlier entry.
     */
    private SparseArray<AppChildFragment> pendingResults = new SparseArray<>();
    /**
     * Tasks deferred until the next onResume runs them.
     */
    private RunnableQueue pendingTasks = new RunnableQueue();
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Walks up the parent chain: a fragment counts as on screen only if it and every ancestor is
     * resumed and the root's inScreen flag is set. A parent fragment that is not an AppFragment
     * makes the cast throw ClassCastException.
     */
    private boolean isInScreen() {
        if (!resumed) {
            return false;
        }
        if (getParentFragment() == null) {
            return inScreen;
        }

        return ((AppFragment) getParentFragment()).isInScreen();
    }

    private void notifyChildDetached() {
        if (childListener != null) {
            childListener.onAppFragmentChildDetach();
        }
    }

    /**
     * Sends a result only when a parent listener exists and the fragment was started with
     * KEY_REQ_CODE; children opened with plain startFragment report nothing.
     */
    private void notifyResultToParent() {
        if (parentCallback != null && getArguments() != null && getArguments().get(KEY_REQ_CODE) != null) {
            int reqCode = getArguments().getInt(KEY_REQ_CODE);
            parentCallback.onFragmentFinish(reqCode, resultCode, getArguments(), resultData);
        }
    }

    /**
     * Passes the current child as the covering fragment so subclasses such as AppContentFragment
     * can decide whether to hide their content.
     */
    private void performDelayedInvisible() {
        dispatchInvisible(childFragment);
        Logger.debugFormat("AppFragment", "delay invisible action, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    private void performDelayedVisible() {
        dispatchVisible();
        Logger.debugFormat("AppFragment", "delay visible action, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    /**
     * A finish after the lifecycle is DESTROYED is ignored, so repeated finish calls are harmless.
     * After onSaveInstanceState the finish is only recorded in PendingActionSaver, because
     * popBackStack is not allowed once state is saved; dispatchVisible replays it later.
     */
    protected void doFinish() {
        if (lifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED) {
            Logger.warnFormat("AppFragment", "%s has been destroyed.", fragmentTag);
            return;
        }
        if (stateSaved) {
            PendingActionSaver.getInstance().addFinishFragment(fragmentTag, this.getClass().toString());
            return;
        }
        // Marked DESTROYED before the pop so isDestroyed and any repeated finish see it at once.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);

        dispatchInvisible(null);
        FragmentManager manager = null;

        // Root fragments live in the activity's manager, nested ones in the parent's child
        // manager; a parent that is no longer added leaves manager null and the finish stops after
        // logging.
        if (getParentFragment() == null) {
            if (getActivity() != null) {
                manager = getActivity().getSupportFragmentManager();
            }
        } else if (getParentFragment().isAdded()) {
            manager = getParentFragment().getChildFragmentManager();
        }

        if (manager == null) {
            Logger.error("AppFragment", "try to finish fragment, but fragment manager is null");
            return;
        }

        // Pops the manager's top entry; startFragment adds exactly one back-stack entry per child
        // it commits.
        manager.popBackStack();

        final Handler hostHandler = new Handler(Looper.getMainLooper());

        // Both notices are posted so they run after the current main-thread work, and in this
        // order: the parent resumes through onAppFragmentChildDetach before onFragmentFinish hands
        // it the result.
        hostHandler.post(this::notifyChildDetached);

        hostHandler.post(this::notifyResultToParent);
    }

    /**
     * Returns -1 when the fragment was started without a request code.
     */
    protected int getRequestCode() {
        if (getArguments() != null && getArguments().get(KEY_REQ_CODE) != null) {
            return getArguments().getInt(KEY_REQ_CODE);
        }

        return -1;
    }

    /**
     * On becoming visible, a finish recorded by doFinish while state was saved is replayed first,
     * matched by tag and class name. Otherwise each start recorded by startFragment while not
     * RESUMED is posted to the main handler. Entries are removed from PendingActionSaver so each
     * replays once.
     */
    @CallSuper
    protected void dispatchVisible() {
        Logger.info("AppFragment", "onFragmentVisible, " + this.fragmentTag);
        if (this.fragmentTag != null) {
            String pendingTaskId = PendingActionSaver.getInstance().getFinishFragment(fragmentTag);
            if (pendingTaskId != null && pendingTaskId.equals(this.getClass().toString())) {
                finish();

                PendingActionSaver.getInstance().remove(fragmentTag);
            } else {
                List<Bundle> pendingFrags = PendingActionSaver.getInstance().getPendingStarts(fragmentTag);
                if (pendingFrags != null) {
                    PendingActionSaver.getInstance().remove(fragmentTag);
                    for (Bundle b : pendingFrags) {
                      mainHandler.post(new PendingFragmentStarter(b));
                    }
                }
            }
        }
    }

    /**
     * Translucent fragments keep what lies beneath visible: AppContentFragment skips the
     * background color and does not hide the fragment below.
     */
    protected boolean isTranslucent() {
        return false;
    }

    protected boolean hasChildFragment() {
        return this.childFragment != null;
    }

    /**
     * Runs the task now when resumed, else queues it for onResume.
     */
    void runWhenResumed(Runnable task) {
        if (!resumed) {
            pendingTasks.add(task);
        } else {
            task.run();
        }
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * true posts doFinish to the main looper so it runs after the current call returns; false
     * finishes at once.
     */
    public void finish(boolean asyncExecute) {
        if (asyncExecute) {
            new Handler(Looper.getMainLooper()).post(this::doFinish);
        } else {
            doFinish();
        }
    }

    public boolean isDestroyed() {
        return lifecycleRegistry.getCurrentState() == Lifecycle.State.DESTROYED;
    }

    /**
     * True only while this is the visible top fragment by its own lifecycle, not merely resumed by
     * the system.
     */
    public boolean isFragmentVisible() {
        return lifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED;
    }

    @Override
    public boolean isParentHaveChildren() {
        return this.childFragment != null;
    }

    /**
     * Rebuilds a deferred start from the Bundle written in startFragment, so the keys read here
     * must match the ones written there exactly. A class that cannot be instantiated is logged and
     * skipped, and startFragment may defer the start again if this fragment is not RESUMED.
     */
    class PendingFragmentStarter implements Runnable {

        Bundle args;

        PendingFragmentStarter(Bundle args) {
            this.args = args;
        }

        @Override
        public void run() {
            final Class fragClass = (Class) args.getSerializable("statedatasaver:fragclass");
            final Bundle params = args.getBundle("statedatasave:fragparams");

            if (fragClass == null || params == null) {
                return;
            }

            Fragment newFrag = null;
            try {
                newFrag = (Fragment) fragClass.newInstance();
            } catch (Exception e) {
                Logger.error("AppFragment", "start pending fragment failed, " + e.getMessage());
            }
            if (newFrag != null) {
                newFrag.setArguments(params);
                startFragment(newFrag);
            }
        }
    }

    /**
     * next is the fragment now covering this one, or null when this one is finishing or pausing.
     */
    @CallSuper
    protected void dispatchInvisible(AppFragment next) {
        Logger.info("AppFragment", "onFragmentInvisible, " + this.fragmentTag);
    }

    /**
     * Called from the child's onAttach. This fragment drops from RESUMED to CREATED at once, but
     * its invisible callback waits until it is resumed, since the attach may happen while paused;
     * the child's setFragmentVisible likewise waits for the child's own onResume.
     */
    @CallSuper
    @Override
    public void onAppFragmentChildAttach(AppFragment child) {
        this.childFragment = child;
        this.childFragment.setFragmentVisible();

        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        runWhenResumed(this::performDelayedInvisible);

        Logger.debugFormat("AppFragment", "onAppFragmentChildAttach, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    @CallSuper
    @Override
    public void onAppFragmentChildDetach() {
        this.childFragment = null;

        if (this.isInScreen()) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);

            runWhenResumed(this::performDelayedVisible);
            Logger.debugFormat("AppFragment", "onAppFragmentChildDetach, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
        }
    }

    @CallSuper
    @Override
    public void onFragmentFinish(int reqCode, int result, Bundle params, Bundle data) {
        Logger.debugFormat("AppFragment", "onFragmentResult, reqCode: %d, result: %d", reqCode, result);

        AppChildFragment child = pendingResults.get(reqCode);
        if (child != null) {
            child.onFragmentFinish(reqCode, result, params, data);
            pendingResults.remove(reqCode);
        }
    }

    /**
     * Wires both callbacks to the parent fragment, or to the activity for a root fragment, each
     * only if that parent implements the interface. The attach notice is sent after both fields
     * are set, so the parent records this as its child during attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Fragment parent = getParentFragment();
        if (parent == null) {
            if (activity instanceof FragmentFinishListener) {
                this.parentCallback = (FragmentFinishListener) activity;
            }

            if (activity instanceof AppFragmentChildListener) {
                this.childListener = (AppFragmentChildListener) activity;
            }
        } else {
            if (parent instanceof FragmentFinishListener) {
                this.parentCallback = (FragmentFinishListener) parent;
            }

            if (parent instanceof AppFragmentChildListener) {
                this.childListener = (AppFragmentChildListener) parent;
            }

            Logger.warnFormat("AppFragment", "show %s, parent: %s", this.getClass(), parent.getClass());
        }

        if (this.childListener != null) {
            this.childListener.onAppFragmentChildAttach(this);
        }
    }

    /**
     * Key events go to the deepest child; only a fragment without a child handles them itself.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.childFragment != null) {
            return this.childFragment.onKeyUp(keyCode, event);
        }

        return false;
    }

    /**
     * Order of handling: the child first, then handleCustomKeyDown, then the back key finishes
     * this fragment asynchronously if finishOnBackKey is set. Any other key returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (this.childFragment != null) {
            return this.childFragment.onKeyDown(keyCode, event);
        }

        if (this.handleCustomKeyDown(keyCode, event)) {
            return true;
        }

        if (finishOnBackKey && KeyEvent.KEYCODE_BACK == keyCode) {
            finish();

            return true;
        }

        return false;
    }

    protected boolean handleCustomKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a visible fragment drops to CREATED and gets dispatchInvisible(null); a covered one
        // is already CREATED and is left as is.
        if (lifecycleRegistry.getCurrentState() == Lifecycle.State.RESUMED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            dispatchInvisible(null);
        }
        this.resumed = false;
        Logger.debugFormat("AppFragment", "onPause, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    @Override
    public void onResume() {
        super.onResume();
        // stateSaved is cleared before the queued tasks run so a deferred finish or start can go
        // through. If a queued setFragmentVisible already made this RESUMED, the CREATED check
        // below keeps dispatchVisible from running twice; a DESTROYED fragment is left alone.
        this.stateSaved = false;
        this.resumed = true;
        pendingTasks.runAll();

        if (this.childFragment == null && lifecycleRegistry.getCurrentState() == Lifecycle.State.CREATED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);

            dispatchVisible();
        }
        Logger.debugFormat("AppFragment", "onResume, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("appfragment:id", this.fragmentTag);
        outState.putSerializable("appfragment:state", lifecycleRegistry.getCurrentState());
        outState.putBoolean("appfragment:inscreen", this.inScreen);

        Logger.debugFormat("AppFragment", "onSaveInstanceState %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());

        this.resumed = false;

        this.stateSaved = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts at CREATED; a restored state then overrides it, so a recreated fragment keeps the
        // RESUMED or DESTROYED state it had before.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);

        if (savedInstanceState != null) {
            this.fragmentTag = savedInstanceState.getString("appfragment:id");

            Lifecycle.State fragState = (Lifecycle.State) savedInstanceState.getSerializable("appfragment:state");
            lifecycleRegistry.markState(fragState);

            this.inScreen = savedInstanceState.getBoolean("appfragment:inscreen");
        }
        Logger.debugFormat("AppFragment", "onViewCreated, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    public void setFinishOnKeyBack(boolean finishOnKeyBack) {
        finishOnBackKey = finishOnKeyBack;
    }

    /**
     * When not resumed, retries itself from onResume. When on screen, visibility passes down to
     * the deepest child: only a fragment without a child is resumed and told it is visible.
     */
    public void setFragmentVisible() {
        if (!resumed) {
            Logger.debug("AppFragment", "setFragmentVisible");
            pendingTasks.add(this::setFragmentVisible);
            return;
        }

        Logger.debugFormat("AppFragment", "root of %s is %b", this.fragmentTag, isInScreen());

        if (!isInScreen()) {
            Logger.debug("AppFragment", "not in screen");
            return;
        }

        if (this.childFragment == null) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            dispatchVisible();
        } else {
            this.childFragment.setFragmentVisible();
        }

        Logger.debugFormat("AppFragment", "setFragmentVisible, %s, state: %s", fragmentTag, lifecycleRegistry.getCurrentState());
    }

    /**
     * This overload also clears any earlier result data.
     */
    public void setResult(int resultCode) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = null;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * A second child is logged and dropped. When this fragment is not RESUMED (covered, paused or
     * not yet visible), the start is stored in PendingActionSaver and replayed by dispatchVisible.
     * Otherwise the child goes into the fragmentContainer view of this fragment's layout and onto
     * the child back stack, which doFinish later pops.
     */
    public void startFragment(Fragment newFrag) {
        if (this.childFragment != null) {
            Logger.error("AppFragment", "This AppFragment already have a children, can't add one more!");
            return;
        }

        Bundle arguments = newFrag.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            newFrag.setArguments(arguments);
        }

        Logger.debugFormat("AppFragment", "startFragment %s mFragState: %s", fragmentTag, lifecycleRegistry.getCurrentState());

        if (lifecycleRegistry.getCurrentState() != Lifecycle.State.RESUMED) {
            Bundle args = new Bundle();
            args.putSerializable("statedatasaver:fragclass", newFrag.getClass());
            args.putBundle("statedatasave:fragparams", newFrag.getArguments());
            PendingActionSaver.getInstance().addPendingStart(this.fragmentTag, args);
        } else {
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();

            // Custom animations are set only if at least one of the four is non-zero;
            // AppContentFragment's defaults set all four.
            if (arguments != null) {
                int transitAnimEnter = arguments.getInt(FRAGMENT_TRANSIT_ANIM_ENTER, 0);
                int transitAnimExit = arguments.getInt(FRAGMENT_TRANSIT_ANIM_EXIT, 0);
                int transitAnimPopEnter = arguments.getInt(FRAGMENT_TRANSIT_ANIM_POP_ENTER, 0);
                int transitAnimPopExit = arguments.getInt(FRAGMENT_TRANSIT_ANIM_POP_EXIT, 0);

                if (transitAnimEnter != 0 || transitAnimExit != 0 || transitAnimPopEnter != 0 || transitAnimPopExit != 0) {
                    transaction.setCustomAnimations(transitAnimEnter, transitAnimExit, transitAnimPopEnter, transitAnimPopExit);
                }
            }
            transaction.add(IdRes.fragmentContainer, newFrag, null);
            transaction.addToBackStack(newFrag.toString());

            transaction.commit();
        }
    }

    /**
     * Only a root fragment's flag is read; nested fragments take the root's value through
     * isInScreen.
     */
    public void setRootFragInScreen(boolean inScreen) {
        this.inScreen = inScreen;
    }

    /**
     * Posts the finish to the main looper rather than running it now.
     */
    public void finish() {
        this.finish(true);
    }

    /**
     * Writes KEY_REQ_CODE into params, which is the caller's own Bundle when one is given, so the
     * child can report back through notifyResultToParent. A class that cannot be instantiated is
     * logged and nothing starts.
     */
    public void startFragmentForResult(int reqCode, Class<? extends AppFragment> cls, Bundle params) {
        Fragment fragment = null;
        try {
            fragment = cls.newInstance();
        } catch (Exception e) {
            Logger.error("AppFragment", "unable instantiate Fragment, " + e.getMessage());
        }

        if (fragment != null) {
            if (params == null) {
                params = new Bundle();
            }
            params.putInt(KEY_REQ_CODE, reqCode);
            fragment.setArguments(params);
            startFragment(fragment);
        }
    }

    public void setResult(int resultCode, Bundle resultData) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    /**
     * Unpacks the route into its target class and params and reuses the class-based start.
     */
    public void startFragmentForResult(int reqCode, Route route) {
        Class target = route.getTarget();
        Bundle params = route.getParams();
        startFragmentForResult(reqCode, target, params);
    }

    @Override
    public void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Class<? extends AppFragment> fragClass, Bundle params) {
        // Registers the nested requester before starting so onFragmentFinish can hand it the
        // result; the entry stays even if the start is deferred or instantiation fails.
        pendingResults.put(reqCode, appChildFragment);
        startFragmentForResult(reqCode, fragClass, params);
    }

    @Override
    public void startFragmentForResult(AppChildFragment appChildFragment, int reqCode, Route route) {
        pendingResults.put(reqCode, appChildFragment);
        startFragmentForResult(reqCode, route);
    }

    /**
     * The requester is not registered: plain starts carry no request code, so no result is routed
     * back to it.
     */
    @Override
    public void startFragment(AppChildFragment appChildFragment, Fragment fragment) {
        startFragment(fragment);
    }
}
