/*
 * Framework preference drawn from the progress layout; it remembers whether the indicator icon is
 * visible and reapplies that on each bind, so the setting works before or after the view exists.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import res.IdRes;
import res.LayoutRes;

public class ProgressPreference extends Preference {
    private ProgressBar progressBar;
    private ImageView leftIcon;
    private ImageView indicator;
    /**
     * The requested indicator state, kept apart from the view so it survives rebinding.
     */
    private boolean indicatorVisible = false;

    public ProgressPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(LayoutRes.progressLayout);
    }

    /**
     * Hiding uses INVISIBLE, so the icon keeps its space and the row layout does not shift.
     */
    public void setIndicatorVisible(boolean isVisible) {
        if (isVisible) {
            indicatorVisible = true;
            if (indicator != null) {
                indicator.setVisibility(View.VISIBLE);
            }
        } else {
            indicatorVisible = false;
            if (indicator != null) {
                indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        progressBar = (ProgressBar) view.findViewById(IdRes.progressBar);
        leftIcon = (ImageView) view.findViewById(IdRes.leftIcon);
        indicator = (ImageView) view.findViewById(IdRes.iconView);
        // Reapplies the stored state to the freshly found icon, covering calls made before this
        // bind.
        setIndicatorVisible(indicatorVisible);
        view.setVisibility(View.VISIBLE);
    }
}
