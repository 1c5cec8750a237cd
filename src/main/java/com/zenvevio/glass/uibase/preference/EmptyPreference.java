/*
 * Non-selectable preference whose view is a blank, full-width strip 50dp tall drawn with the empty
 * background.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import res.DrawableRes;

import app.common.AppUtil;

public class EmptyPreference extends Preference {
    public EmptyPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableSelection();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The view built by super is discarded; only the plain strip below is shown.
        super.onCreateView(parent);
        LinearLayout root = new LinearLayout(getContext());
        // -1 is MATCH_PARENT, so the strip spans the list width at a fixed 50dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, AppUtil.dpToPx(50.0f));
        root.setBackgroundResource(DrawableRes.emptyBackground);
        root.setLayoutParams(params);
        return root;
    }

    public EmptyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSelection();
    }
    /**
     * Both constructors call this, so the row never takes clicks.
     */
    void disableSelection() {
        setSelectable(false);
    }
}
