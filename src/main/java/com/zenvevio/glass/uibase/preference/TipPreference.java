/*
 * Text row that adds a tip icon; the requested visibility is stored and reapplied on each bind, so
 * it can be set before the view exists.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import res.IdRes;

public class TipPreference extends TextPreference {
    private ImageView tipIcon;
    private boolean tipVisible = false;

    public TipPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TipPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTipVisible(boolean isVisible) {
        if (isVisible) {
            // The flag is stored even when unbound, so the next bind applies it.
            tipVisible = true;
            if (tipIcon != null) {
                tipIcon.setVisibility(View.VISIBLE);
            }
        } else {
            tipVisible = false;
            if (tipIcon != null) {
                // INVISIBLE keeps the icon's space in the row.
                tipIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        // TextPreference binds first, setting up its icons and visibility before the tip icon is
        // found.
        super.onBindViewHolder(view);
        tipIcon = (ImageView) view.findViewById(IdRes.iconView);
        setTipVisible(tipVisible);
    }
}
