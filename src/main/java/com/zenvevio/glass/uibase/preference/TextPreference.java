/*
 * Support-library preference row with a primary icon, a secondary icon and a loading bar. The
 * secondary icon is shown or hidden from a flag on every bind, and @CallSuper makes subclasses
 * keep these lookups.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import res.IdRes;
import res.LayoutRes;

public class TextPreference extends Preference {
    private ImageView primaryIcon;
    private ImageView secondaryIcon;
    private ProgressBar progressBar;
    /**
     * Read only during bind, so changing it affects the row only after it is bound again.
     */
    boolean hideSecondaryIcon = false;

    public TextPreference(Context context) {
        this(context, null);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(LayoutRes.textLayout);
    }

    @CallSuper
    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        primaryIcon = (ImageView) view.findViewById(IdRes.primaryIcon);
        // The secondary icon is the view with the leftIcon id.
        secondaryIcon = (ImageView) view.findViewById(IdRes.leftIcon);
        progressBar = (ProgressBar) view.findViewById(IdRes.loadingBar);
        if (hideSecondaryIcon) {
            // INVISIBLE keeps the icon's space, so the text does not move when it is hidden.
            secondaryIcon.setVisibility(View.INVISIBLE);
        } else {
            secondaryIcon.setVisibility(View.VISIBLE);
        }
        view.itemView.setVisibility(View.VISIBLE);
    }
}
