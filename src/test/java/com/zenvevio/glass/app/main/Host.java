/*
 * Gives tests an AppActivity whose content container stays empty: the theme is set before
 * super.onCreate so views inflated later use it, and initContent adds nothing.
 */
package com.zenvevio.glass.app.main;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zenvevio.glass.R;
import com.zenvevio.glass.uibase.activities.AppActivity;

/**
 * An empty screen in the app's theme, for tests that start one page on it themselves.
 */
public class Host extends AppActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentLayoutId() {
        return 0;
    }

    @Override
    protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
    }
}
