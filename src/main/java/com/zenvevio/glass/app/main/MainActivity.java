/*
 * Launcher activity that hosts a single MainFragment in the content container. It forwards key
 * events and one permission result to that fragment. On restore it reuses the fragment that the
 * FragmentManager recreated, and otherwise adds a new one. onNewIntent replaces the stored intent
 * so that later getIntent calls see the newest extras.
 */
package com.zenvevio.glass.app.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zenvevio.glass.uibase.activities.AppActivity;

import app.hotspot.MainFragment;
import res.IdRes;

/**
 * Launcher. Hosts MainFragment, is kept when relaunched (singleTop), and hands the new intent's
 * extras to the fragments through getIntent.
 */
public class MainActivity extends AppActivity {

    private MainFragment mainFragment;

    @Override
    protected int getContentLayoutId() {
        // The screen's content comes from the fragment that initContent adds, not from a layout id
        // here.
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        // After a restore the FragmentManager has already recreated the fragment, so adding a new
        // one would stack a second copy in the same container.
        if (savedInstanceState != null) {
            mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(IdRes.contentContainer);
        }
        if (mainFragment == null) {
            showMainFragment();
        }
    }

    private void showMainFragment() {
        mainFragment = new MainFragment();
        mainFragment.setRootFragInScreen(true);
        getSupportFragmentManager().beginTransaction()
                .add(IdRes.contentContainer, mainFragment)
                .commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first launched this
        // activity.
        setIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment sees each key first; the activity's default handling runs only when the
        // fragment returns false.
        return mainFragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mainFragment.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Asked right after the privacy consent, before any page exists: the pages are built now,
        // the gallery page according to the answer.
        if (requestCode == 123) {
            mainFragment.setupViewPager();
        }
    }
}
