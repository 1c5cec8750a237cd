/*
 * Support-library preference row with a toggle that a progress bar can replace while loading. The
 * checked field holds the state while no view is bound, and each bind copies it onto the toggle.
 * While bound, toggleListener keeps that field in step with the toggle and forwards each change to
 * the caller's listener. showLoading shows the progress bar and setChecked brings the toggle back.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.ToggleButton;

import res.IdRes;
import res.LayoutRes;

public class SwitchPreference extends Preference {
    private ToggleButton toggle;
    private ProgressBar progressBar;
    /**
     * Source of the toggle state while unbound; a bind copies it onto the view.
     */
    private boolean checked = false;
    /**
     * Caller's listener, read by toggleListener at call time, so replacing it takes effect at
     * once.
     */
    private CompoundButton.OnCheckedChangeListener checkListener;
    // Keeps checked in step with the toggle, so a rebind restores the user's last tap.
    private final CompoundButton.OnCheckedChangeListener toggleListener = (button, isChecked) -> {
        checked = isChecked;
        if (checkListener != null) {
            checkListener.onCheckedChanged(button, isChecked);
        }
    };

    public SwitchPreference(Context context) {
        this(context, null);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(LayoutRes.switchLayout);
    }

    /**
     * Once bound, toggleListener is already attached; storing the listener is what matters, since
     * it is read when a change fires.
     */
    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        if (toggle != null) {
            toggle.setOnCheckedChangeListener(toggleListener);
        }
        checkListener = listener;
    }

    /**
     * Does nothing before bind; setChecked is what shows the toggle again and hides the bar.
     */
    public void showLoading() {
        if (progressBar != null) {
            toggle.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public boolean isChecked() {
        // While bound, the live toggle wins and refreshes the cached value.
        if (toggle != null) {
            checked = toggle.isChecked();
        }
        return checked;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        toggle = (ToggleButton) view.findViewById(IdRes.toggle);
        // State is set while no listener is attached, so restoring it invokes neither this row's
        // listener nor one that a recycled toggle still holds.
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(toggleListener);
        // This lookup comes after the toggle is wired, so showLoading and setChecked find both
        // views after a bind.
        progressBar = (ProgressBar) view.findViewById(IdRes.loadingBar);
        view.itemView.setVisibility(View.VISIBLE);
    }

    public void setChecked(boolean check) {
        if (toggle != null) {
            // toggleListener is attached while bound, so an actual state change here also reaches
            // the caller's listener; setting the same state fires nothing.
            toggle.setChecked(check);
            toggle.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        checked = check;
    }
}
