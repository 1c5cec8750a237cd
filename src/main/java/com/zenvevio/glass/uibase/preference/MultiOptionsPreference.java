/*
 * Support-library preference row that shows a title, an action icon and a horizontal row of
 * labeled options, with one option drawn in the theme's selected color. The options are set once,
 * but their text views are rebuilt on every bind, and selectedIndex survives rebuilds so the
 * highlight is restored. Tapping a different option only reports that option's value to the
 * listener; the highlight moves only when selectOption or selectClosest is called. A loading mode
 * swaps the options row for a progress bar.
 */
package com.zenvevio.glass.uibase.preference;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.MiscUtils;

import res.ColorRes;

import res.IdRes;

import res.LayoutRes;

import app.util.ColorHelper;

import theme.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class MultiOptionsPreference extends Preference implements View.OnClickListener {

    private LinearLayout optionsContainer;
    private ImageView actionIcon;
    private TextView titleView;
    private ProgressBar loadingBar;
    /**
     * Null until setOptions; rebuildOptions does nothing while it is null.
     */
    private List<Option> options = null;
    /**
     * Text views in the same order as options, so a view's tag indexes both lists.
     */
    private List<TextView> optionViews = new ArrayList<>();
    /**
     * Remembered so that hiding the icon before bind still takes effect once the views exist.
     */
    private boolean iconHidden = false;
    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onIconClick();
            }
        }
    };
    /**
     * Index into options, kept across rebuilds and reapplied at the end of each one.
     */
    private int selectedIndex = 0;
    private OptionListener listener;

    public MultiOptionsPreference(Context context) {
        this(context, null);
    }

    public MultiOptionsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiOptionsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(LayoutRes.multiOptionsLayout);
    }

    // Recreates one text view per option, separated by small vertical dividers
    private void rebuildOptions() {
        // Both setOptions and bind call this, so whichever comes last builds the row.
        if (options == null || optionsContainer == null) {
            return;
        }
        optionsContainer.removeAllViews();
        optionViews.clear();
        Context context = titleView.getContext();
        for (int i = 0; i < options.size(); i++) {
            TextView optionText = new TextView(context);
            // Each option's width wraps its text, and its height matches the container (-1).
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, -1);
            optionText.setTextColor(getContext().getResources().getColor(ColorRes.optionTextColor));
            optionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            optionText.setText(options.get(i).label);
            // The position is stored as a tag and read back in onClick.
            optionText.setTag(i);
            optionText.setOnClickListener(this);
            optionText.setGravity(Gravity.CENTER_VERTICAL);
            optionsContainer.addView(optionText, params);
            optionViews.add(optionText);
            // Dividers go only between options: three options give three text views and two
            // dividers, each 1dp by 10dp with 10dp side margins.
            if (i != options.size() - 1) {
                View divider = new View(context);
                LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                        MiscUtils.dpToPx(context, 1.0F), MiscUtils.dpToPx(context, 10.0F));
                divParams.leftMargin = MiscUtils.dpToPx(context, 10.0F);
                divParams.rightMargin = MiscUtils.dpToPx(context, 10.0F);
                divParams.gravity = Gravity.CENTER_VERTICAL;
                divider.setBackgroundResource(ColorRes.dividerColor);
                optionsContainer.addView(divider, divParams);
            }
        }
        selectOption(selectedIndex);
    }

    public void hideIcon() {
        iconHidden = true;
        if (actionIcon != null) {
            actionIcon.setVisibility(View.GONE);
        }
    }

    public void selectOption(int index) {
        // Before the views exist the list is empty, so every call returns here and selectedIndex
        // keeps its old value; an index past the end is ignored in the same way.
        if (optionViews.size() <= index) {
            return;
        }
        Resources resources = getContext().getResources();
        // Every option is reset to the normal color first, so only one stays highlighted.
        for (TextView optionView : optionViews) {
            optionView.setTextColor(resources.getColor(ColorRes.optionTextColor));
        }

        selectedIndex = index;
        int selectedColor = ColorHelper.resolveColor(ThemeManager.getInstance().getTheme(), ColorRes.selectedColor);
        optionViews.get(selectedIndex).setTextColor(selectedColor);
    }

    // Selects the option whose value is nearest; on ties the later option wins
    public void selectClosest(int value) {
        // Example: for values 0, 50 and 100 with a target of 60, the distances are 60, 10 and 40,
        // so index 1 is selected.
        int minDis = Integer.MAX_VALUE;
        int targetIndex = 0;
        for (int i = 0; i < options.size(); i++) {
            if (Math.abs(options.get(i).value - value) <= minDis) {
                targetIndex = i;
                minDis = Math.abs(options.get(i).value - value);
            }
        }
        selectOption(targetIndex);
    }

    public void setOptions(List<Option> options) {
        // Options can be set only once; a second call throws even if it passes the same list.
        if (this.options != null) {
            throw new RuntimeException("Already setup options");
        }
        this.options = options;
        rebuildOptions();
    }

    public void setLoading(boolean isLoading) {
        // Needs a prior bind, because the views are null until onBindViewHolder finds them.
        loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        optionsContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        view.itemView.setVisibility(View.VISIBLE);
        titleView = (TextView) view.findViewById(android.R.id.title);
        actionIcon = (ImageView) view.findViewById(IdRes.iconView);
        optionsContainer = (LinearLayout) view.findViewById(IdRes.optionsContainer);
        loadingBar = (ProgressBar) view.findViewById(IdRes.loadingBar);
        // Icon taps go to the OptionListener's onIconClick when a listener is set.
        actionIcon.setOnClickListener(iconClickListener);
        rebuildOptions();
        // Every bind turns loading off, so a loading state shown before a rebind is not kept.
        setLoading(false);
        if (iconHidden) {
            hideIcon();
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // A tap on the already-selected option reports nothing; other taps report the value but
        // leave the highlight to the caller.
        if (index != selectedIndex) {
            if (listener != null) {
                listener.onOptionSelected(options.get(index).value);
            }
        }
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public interface OptionListener {
        void onOptionSelected(int value);

        void onIconClick();
    }

    /**
     * The label is shown as text; the value is what selectClosest compares and what the listener
     * receives.
     */
    public static class Option {
        private String label;
        private int value;

        public Option(int value, String label) {
            this.value = value;
            this.label = label;
        }
    }
}
