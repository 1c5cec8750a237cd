/*
 * Preference whose row is always inflated from the fixed info layout, ignoring any layout set
 * through attributes.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.LayoutRes;

public class InfoPreference extends Preference {
    public InfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent supplies the layout params, while attachToRoot false leaves adding the row to
        // the list.
        return inflater.inflate(LayoutRes.infoLayout, parent, false);
    }

    public InfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
