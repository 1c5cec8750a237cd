package com.zenvevio.glass.app.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.zenvevio.glass.uibase.activities.AppActivity;

import app.fragment.AppFragment;

/**
 * Hosts one screen of the app as the root, the way MainActivity hosts MainFragment.
 */
public class Host extends AppActivity {

    static Fragment root;

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
        ((AppFragment) root).setRootFragInScreen(true);
        startFragment(root);
    }
}
