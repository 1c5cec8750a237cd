/*
 * Hosts a shared activity layout: subclasses inflate their content into a content container, while
 * fragments and a small dialog view are layered into a root container above it. Status bar
 * visibility is tracked in a nullable flag and applied through window flags. The flag is saved
 * into the instance state and reapplied when the activity is recreated. Whenever window attributes
 * change, the root container's top margin is recomputed so it clears a translucent status bar.
 * Fragment starts go through a queue that runs only while the activity is resumed, and
 * onFragmentFinish forwards each fragment result to onFragmentResult.
 */
package com.zenvevio.glass.uibase.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.fragment.AppFragment;
import app.fragment.FragmentFinishListener;

import app.util.MiscUtils;
import app.util.RunnableQueue;

import res.IdRes;

import res.LayoutRes;

import log.Logger;

import app.navigation.Route;

public abstract class AppActivity extends BaseActivity implements FragmentFinishListener {

    /**
     * Root container that receives fragments and the mini dialog; it stays null until onCreate
     * finds it.
     */
    FrameLayout tipsContainer;

    /**
     * View currently shown inside tipsContainer, which dismissMiniDialog removes; null when none
     * is shown.
     */
    View miniDialog;

    /**
     * Null means the status bar was never toggled, so nothing is saved and a recreated activity
     * keeps its default window flags.
     */
    Boolean statusBarShown = null;

    /**
     * True from onResume until onPause or onSaveInstanceState; runWhenResumed uses it to choose
     * between running a task and queuing it.
     */
    boolean resumed = false;

    /**
     * Tasks queued while not resumed; onResume drains them.
     */
    RunnableQueue deferredTasks = new RunnableQueue();

    /**
     * Returning 0 skips inflation, but initContent is still called with the empty container.
     */
    abstract protected int getContentLayoutId();

    /**
     * Called after the content layout is inflated and before any saved status bar state is
     * reapplied.
     */
    abstract protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState);

    /**
     * When true, the window lays out under the status bar, and adjustTipsCtnMargin pushes the root
     * container down by the status bar height.
     */
    protected boolean isTranslucentStatusBar() {
        return true;
    }

    /**
     * The default only logs; subclasses override this to act on results passed through
     * onFragmentFinish.
     */
    protected void onFragmentResult(int requestCode, int resultCode, Bundle resultData) {
        Logger.d("UnActivity", "onFragmentResult, reqCode: %d, result: %d", requestCode, resultCode);
    }

    /**
     * Static helper that does nothing when given a null activity.
     */
    public static void hiddenStatusBar(AppActivity activity) {
        if (activity != null) {
            activity.hiddenStatusBar();
        }
    }

    public static void showStatusBar(AppActivity activity) {
        if (activity != null) {
            activity.showStatusBar();
        }
    }

    /**
     * Expects tipsContainer to be set whenever a mini dialog exists; the reference is cleared in
     * every case.
     */
    public void dismissMiniDialog() {
        if (miniDialog != null) {
            tipsContainer.removeView(miniDialog);
        }
        miniDialog = null;
    }

    public void adjustTipsCtnMargin() {
        if (tipsContainer != null) {
            // The cast requires the root container's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsContainer.getLayoutParams();
            // When the window is fullscreen or not translucent, the top margin is 0; otherwise it
            // is the status bar height, so a translucent, non-fullscreen window keeps fragments
            // below the status bar.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                    || !isTranslucentStatusBar()) {
                params.topMargin = 0;
            } else {
                params.topMargin = MiscUtils.getStatusBarHeight(this);
            }
            tipsContainer.setLayoutParams(params);
        }
    }

    // Runs the task now while resumed, otherwise queues it until onResume
    void runWhenResumed(Runnable runnable) {
        if (!resumed) {
            deferredTasks.add(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTranslucentStatusBar()) {
            // The flags are changed directly on the window attributes before setContentView, so
            // the first layout already extends under the status bar.
            getWindow().getAttributes().flags |= (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        setContentView(LayoutRes.activityLayout);
        tipsContainer = (FrameLayout) findViewById(IdRes.rootContainer);
        int contentLayoutId = getContentLayoutId();
        FrameLayout contentContainer = (FrameLayout) findViewById(IdRes.contentContainer);
        if (contentLayoutId != 0) {
            LayoutInflater.from(this).inflate(contentLayoutId, contentContainer);
        }
        initContent(contentContainer, savedInstanceState);
        // Checking for the key first separates "never saved" from a saved false; the default of
        // true is never used once the key exists.
        if (savedInstanceState != null && savedInstanceState.get("status_bar_showed") != null) {
            boolean statusBarShowed = savedInstanceState.getBoolean("status_bar_showed", true);
            statusBarShown = statusBarShowed;
            if (statusBarShowed) {
                showStatusBar();
            } else {
                hiddenStatusBar();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        deferredTasks.runAll();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (statusBarShown != null) {
            outState.putBoolean("status_bar_showed", statusBarShown);
        }
        // Fragment transactions committed with commit() after state is saved throw
        // IllegalStateException, so marking the activity not resumed makes startFragment queue
        // until the next onResume.
        resumed = false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        // showStatusBar and hiddenStatusBar change window flags, which triggers this callback, so
        // the margin follows every status bar toggle.
        adjustTipsCtnMargin();
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle arguments, Bundle resultData) {
        onFragmentResult(requestCode, resultCode, resultData);
    }

    public void startFragment(final Fragment fragment) {
        runWhenResumed(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction tx = fm.beginTransaction();
                // The fragment is added on top of whatever the root container already shows; the
                // back stack entry named by its toString lets Back remove it.
                tx.add(IdRes.rootContainer, fragment, null);
                tx.addToBackStack(fragment.toString());
                tx.commit();
            }
        });
    }

    public void startFragmentForResult(int requestCode, Class<? extends AppFragment> targetClz, Bundle arguments) {
        Fragment fragment = null;
        try {
            // newInstance needs an accessible no-argument constructor; on failure the error is
            // logged and no fragment is started.
            fragment = targetClz.newInstance();
        } catch (InstantiationException e) {
            Logger.e("UnActivity", "unable instantiate Fragment, " + e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e("UnActivity", "unable instantiate Fragment, " + e.getMessage());
        }
        if (fragment != null) {
            if (arguments == null) {
                arguments = new Bundle();
            }
            // The request code travels in the arguments under this key; a caller-supplied Bundle
            // is modified in place.
            arguments.putInt("appfragment:reqcode", requestCode);
            fragment.setArguments(arguments);
            startFragment(fragment);
        }
    }

    public void startFragmentForResult(int requestCode, Route route) {
        startFragmentForResult(requestCode, route.getTarget(), route.getParams());
    }

    public void showStatusBar() {
        // The state is recorded before the flags change, so onSaveInstanceState can persist it.
        statusBarShown = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void hiddenStatusBar() {
        statusBarShown = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
}
