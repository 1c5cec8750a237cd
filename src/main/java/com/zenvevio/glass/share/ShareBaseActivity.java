/*
 * Base screen for the share flow. It closes itself when a launched activity or a hosted fragment
 * reports RESULT_CANCELED, and still passes that result up to the parent class. It fills the
 * content frame with the share layout and shows the status bar.
 */
package com.zenvevio.glass.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.zenvevio.glass.uibase.activities.AppActivity;

import app.share.LayoutIds;

public class ShareBaseActivity extends AppActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }

        // finish() only schedules the close, so the parent class still gets the result even after
        // a cancel.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle
        results) {
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        }

        super.onFragmentFinish(requestCode, resultCode, args, results);
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutIds.shareContent;
    }

    @Override
    protected void initContent(FrameLayout contentView, Bundle savedInstanceState) {
        showStatusBar();
    }
}
