/*
 * Builds a selection bar whose whole item area toggles a check box and whose delete button reports
 * clicks, forwarding both to an optional SelectionListener. The selected count can be set at any
 * time: it is kept in a field and reapplied once onCreateView has found the views, which then show
 * or hide the count label and enable or disable the delete button.
 */
package com.zenvevio.glass.gallery.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.IdResources;
import app.resources.LayoutResources;
import app.resources.StringResources;

/**
 * Selection bar with a check box, a selected-count label and a delete button. Clicks are passed
 * to the SelectionListener.
 */
public class GalleryItemFragment extends Fragment {
    private CheckBox checkBox;
    private TextView countText;
    private ImageView deleteButton;

    /**
     * Last count passed to setCount; onCreateView replays it, so a value set before the views
     * exist still takes effect.
     */
    private int count;

    private SelectionListener selectionListener;

    /**
     * Acts only once the views exist; a call made before onCreateView is dropped, because, unlike
     * count, the checked state is not stored.
     */
    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * A count of 0 hides the label and disables the delete button. The value is stored even
     * before the views exist.
     */
    public void setCount(int count) {
        this.count = count;

        if (countText != null) {
            countText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            countText.setText(getString(StringResources.selectedCountFormat, count));
        }

        if (deleteButton != null) {
            deleteButton.setEnabled(count > 0);
        }
    }

    /**
     * Toggles the box by hand, since the click lands on the surrounding item container, then
     * reports the new state: an unchecked box becomes checked and onCheckChanged(true) is sent.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean checked = checkBox.isChecked();
            checkBox.setChecked(!checked);

            if (selectionListener != null) {
                selectionListener.onCheckChanged(!checked);
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectionListener != null) {
                selectionListener.onDeleteClick();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutResources.galleryItemLayout, container, false);
        countText = (TextView) view.findViewById(IdResources.countText);
        deleteButton = (ImageView) view.findViewById(IdResources.actionButton);
        checkBox = (CheckBox) view.findViewById(IdResources.checkBox);

        FrameLayout itemContainer = (FrameLayout) view.findViewById(IdResources.itemContainer);
        // The container, not the check box itself, receives the click, so a tap anywhere on the
        // item toggles the selection.
        itemContainer.setOnClickListener(checkClickListener);

        deleteButton.setOnClickListener(deleteClickListener);

        // Applies a count stored before the views existed; without this the label and delete
        // button would keep their layout defaults.
        setCount(count);

        return view;
    }

    /**
     * Can be set before or after the view is created; null stops forwarding, since both click
     * handlers check for it.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    // Callbacks for check and delete clicks
    public interface SelectionListener {
        void onCheckChanged(boolean isChecked);

        void onDeleteClick();
    }
}
