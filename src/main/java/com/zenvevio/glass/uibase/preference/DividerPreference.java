/*
 * Preference that renders only the divider layout; both constructors reach the one that sets it.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import res.LayoutRes;

public class DividerPreference extends Preference {
    public DividerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DividerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(LayoutRes.dividerLayout);
    }
}
