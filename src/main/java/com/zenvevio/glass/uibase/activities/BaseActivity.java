/*
 * Base for the app's activities: it requests portrait orientation on creation and logs each
 * lifecycle callback, tagged with the concrete subclass's simple name.
 */
package com.zenvevio.glass.uibase.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import log.Logger;

public abstract class BaseActivity extends FragmentActivity {

    private String activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from requesting portrait is swallowed, so creation continues in whatever
        // orientation the system allows.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
        }
        // The name is read once from the runtime class, so every later log line names the subclass
        // rather than this base.
        activityName = getClass().getSimpleName();
        Logger.i("BaseActivity", "%s onCreate", activityName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.i("BaseActivity", "%s onDestroy", activityName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.i("BaseActivity", "%s onPause", activityName);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.i("BaseActivity", "%s onRestart", activityName);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.i("BaseActivity", "%s onResume", activityName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.i("BaseActivity", "%s onStart", activityName);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.i("BaseActivity", "%s onStop", activityName);
    }
}
