/*
 * Backs a RecyclerView of media thumbnails that can switch into a multi-select mode. The shown
 * items live in one list, and the checked ones live in a second list that is matched by equals.
 * Selection changes come from the check-area tap listener, selectAt, deselectAt, toggleSelection,
 * selectAll and clearSelection. Each reports to a SelectionListener and either repaints the
 * affected row directly or asks for a rebind. Binding starts an asynchronous ThumbnailLoader load
 * that hides the cover when it finishes, and attaching or detaching a row resumes or cancels that
 * load.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import fr.castorflex.android.circularprogressbar.CircularProgressDrawable;
import com.zenvevio.glass.gallery.model.GalleryItem;

import app.common.AppUtil;
import app.util.ColorHelper;
import resources.ColorResources;
import app.resources.IdResources;
import app.resources.LayoutResources;
import app.util.MiscUtils;

import media.TimeFormatter;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

/**
 * Whether a row shows as checked depends on selectedItems.contains, which uses MediaItem.equals,
 * so equality of items decides the checked state after a rebind.
 */
public class GalleryThumbAdapter extends RecyclerView.Adapter<GalleryThumbAdapter.ThumbViewHolder> {

    private Context context;

    private RecyclerView recyclerView;

    /**
     * getItems returns this same list, so a caller that edits it directly changes the adapter's
     * data without any notify call.
     */
    @NonNull
    private final ArrayList<GalleryItem.MediaItem> items = new ArrayList<GalleryItem.MediaItem>();

    /**
     * Kept in the order items were picked, and returned live by getSelectedItems. setItems leaves
     * it unchanged, so it can still hold items that are no longer listed.
     */
    @NonNull
    private final ArrayList<GalleryItem.MediaItem> selectedItems = new ArrayList<GalleryItem.MediaItem>();

    /**
     * Read by onBindViewHolder to show or hide the check controls. Changing it through
     * setSelectionMode empties the selection.
     */
    private boolean selectionMode;

    private SelectionListener selectionListener;

    private ItemClickListener itemClickListener;

    /**
     * Only the check-area tap listener checks this cap. selectAt, toggleSelection and selectAll
     * add items without looking at it.
     */
    private int maxSelection = 9;

    /**
     * One shared listener for every row. It finds the row's item, checkbox and overlay through the
     * view tags that onBindViewHolder sets on checkArea, toggles that item in selectedItems, and
     * repaints the row in place.
     */
    private View.OnClickListener checkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GalleryItem.MediaItem item = (GalleryItem.MediaItem) v.getTag(IdResources.checkArea);
            if (item == null) {
                return;
            }
            boolean limit = false;
            boolean cancel = false;
            // This is -1 if the item is no longer in items, and that value is passed on to the
            // listener unchanged.
            int position = items.indexOf(item);
            Logger.log("ThumbPreviewAdapter", "click Image path:" + item.path);
            // Example: with maxSelection 9 and nine items already selected, tapping a tenth
            // unselected item takes the last branch. limit and cancel are both true, so
            // onSelectionLimitReached(9, position) fires and the checkbox stays unchecked.
            if (selectedItems.contains(item)) {
                cancel = true;
                selectedItems.remove(item);
            } else if (selectedItems.size() < maxSelection) {
                cancel = false;
                selectedItems.add(item);
            } else {
                // Limit reached: the item stays unselected
                limit = true;
                cancel = true;
            }

            if (selectionListener != null) {
                if (!limit) {
                    // When a tap completes the selection, onAllSelected is sent before
                    // onSelectionChanged. selectAt sends the two in the opposite order.
                    if (getSelectedCount() == items.size()) {
                        selectionListener.onAllSelected();
                    }
                    // The third argument is 1 when the tap removed or refused the item, and 0 when
                    // it added one.
                    selectionListener.onSelectionChanged(getSelectedCount(), position, cancel ? 1 : 0);
                } else {
                    selectionListener.onSelectionLimitReached(getSelectedCount(), position);
                }
            }
            // The row is repainted in place rather than through a notify call, so no rebind and no
            // fresh thumbnail load are triggered.
            if (cancel) {
                ((CheckBox)v.getTag(IdResources.checkBox)).setChecked(false);
                ((View)v.getTag(IdResources.checkedOverlay)).setVisibility(View.GONE);
            } else {
                ((CheckBox)v.getTag(IdResources.checkBox)).setChecked(true);
                ((View)v.getTag(IdResources.checkedOverlay)).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * setSelectionMode later walks recyclerView's laid-out children, so this view must be the one
     * this adapter is attached to.
     */
    GalleryThumbAdapter(@NonNull Context context, RecyclerView recyclerView,
                        SelectionListener selectionListener) {
        this.context = context;
        this.selectionListener = selectionListener;
        this.recyclerView = recyclerView;
    }

    /**
     * Removes the item at position from the selection and reports deselected = 1. The report is
     * sent even if that item was not selected, and nothing happens when position is out of range.
     */
    private void deselectAt(int position, View selectedView) {
        if (position >= 0 && position < items.size()) {
            selectedItems.remove(items.get(position));
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(getSelectedCount(), position, 1);
            }

            // selectedView is matched to its holder through the itemView tag set in
            // onBindViewHolder. Views without that tag are left as they are.
            if(selectedView != null) {
                Object tag = selectedView.getTag();
                if (tag instanceof ThumbViewHolder) {
                    ThumbViewHolder holder = (ThumbViewHolder) tag;
                    if (null != holder) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkArea.setVisibility(View.VISIBLE);
                        holder.checkedOverlay.setVisibility(View.GONE);
                        holder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Removes only the first item with this id and rebinds everything. Any matching entry in
     * selectedItems is left in place.
     */
    public boolean removeById(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                items.remove(i);
                notifyDataSetChanged();
                return true;
            }
        }
        return false;
    }


    /**
     * A position outside items returns early, so the row keeps whatever it showed before.
     */
    @Override
    public void onBindViewHolder(final ThumbViewHolder holder, int position) {
        if(position >= items.size() || position < 0) {
            return;
        }
        final GalleryItem.MediaItem item = items.get(position);
        // The click lambdas and the load callback use this copy. items.indexOf finds a position
        // for it only if the clone equals the listed item.
        holder.item = item.clone();
        // The listener is shared by all rows, so each row's checkbox and overlay go into tags for
        // it to reach.
        holder.checkArea.setOnClickListener(checkClickListener);
        holder.checkArea.setTag(IdResources.checkBox, holder.checkBox);
        holder.checkArea.setTag(IdResources.checkedOverlay, holder.checkedOverlay);

        // selectAt, deselectAt and setSelectionMode turn a row view back into its holder through
        // this tag.
        holder.itemView.setTag(holder);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(itemClickListener != null) {
                    // The position is looked up when the click happens, not at bind time, so it
                    // stays correct after earlier rows are removed. It is -1 if the item is gone.
                    itemClickListener.onItemLongClick(items.indexOf(holder.item), holder.itemView);
                }
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    itemClickListener.onItemClick(items.indexOf(holder.item), holder.itemView);
                }
            }
        });

        // The cover is shown on every bind and only hidden by the load callback, so a recycled row
        // never shows a stale image unmasked.
        holder.cover.setVisibility(View.VISIBLE);

        // While loadState is 1, only the indeterminate spinner shows, and the duration text and
        // badge are hidden.
        if (item.loadState == 1) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(true);
            holder.sizeText.setVisibility(View.GONE);
            holder.badge.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.INVISIBLE);
            // sizeText shows a formatted duration only for media type 2 with a duration above
            // zero. For anything else it is hidden.
            if(item.getMediaType() == 2) {
                if (item.duration > 0) {
                    holder.sizeText.setText(TimeFormatter.formatTime(item.duration));
                    holder.sizeText.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }
            }else{
                holder.sizeText.setVisibility(View.GONE);
            }
            if (item.isNew()) {
                holder.badge.setVisibility(View.VISIBLE);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
        }

        final String thumbPath = item.getThumbPath();
        final String path = item.getPath();
        // With no thumbPath and no path, any earlier load for this recycled view is cancelled, so an
        // old image cannot land here. The cover stays visible.
        if (MiscUtils.isEmptyString(thumbPath) && MiscUtils.isEmptyString(path)) {
            holder.badge.setVisibility(View.GONE);
            holder.thumbnail.setImageDrawable(null);
            ThumbnailLoader.cancel(holder.thumbnail);
        } else {
            // Captured so the callback hides the cover of the row it was started for.
            final ImageView view = holder.cover;
            ThumbnailLoader.load(holder.thumbnail, item.getMediaType(), thumbPath, path,
                    item.id, -1, new ThumbnailLoader.LoadCallback() {

                        @Override
                        public void onLoaded() {
                            // Need to guard against this callback coming late.
                            if (view != null && holder.item != null && holder.item.equals(item)) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    });
        }

        // Hidden here with GONE, which frees the space, while setSelectionMode uses INVISIBLE,
        // which keeps the space.
        if (!selectionMode) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkArea.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkArea.setVisibility(View.VISIBLE);
        }

        // Reset on every bind so that a recycled checkArea points at its current item and not at
        // the one it showed before.
        holder.checkArea.setTag(IdResources.checkArea, item);

        if (selectedItems.contains(item)) {

            holder.checkBox.setChecked(true);

            holder.checkedOverlay.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setChecked(false);
            holder.checkedOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public ThumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot must be false because RecyclerView adds the row view to the parent itself.
        View view =  LayoutInflater.from(context).inflate(LayoutResources.thumbItem, parent, false);
        return new ThumbViewHolder(view);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ThumbViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Restarts the thumbnail load that detaching cancelled, once the row is back on screen.
        ThumbnailLoader.resume(holder.thumbnail);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ThumbViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any load still pending for a row that has left the window, and ends any running
        // animation on it.
        ThumbnailLoader.cancel(holder.thumbnail);
        if (holder.itemView != null) {
            holder.itemView.clearAnimation();
        }
    }

    /**
     * Removes items one at a time and notifies each at its index at that moment, so later indices
     * stay valid as the list shrinks. Items not in the list are skipped. The selection is then
     * pruned, and the listener is not told.
     */
    public void removeItems(List<GalleryItem.MediaItem> deletedItems) {
        for (GalleryItem.MediaItem item : deletedItems) {
            int index = this.items.indexOf(item);
            if (index >= 0) {
                this.items.remove(index);
                notifyItemRemoved(index);
            }
        }
        selectedItems.removeAll(deletedItems);
    }

    /**
     * Selects every item, even beyond maxSelection. It fires onAllSelected but not
     * onSelectionChanged, and rebinds all rows to show the checks.
     */
    public void selectAll() {
        selectedItems.clear();
        selectedItems.addAll(items);
        if (selectionListener != null) {
            selectionListener.onAllSelected();
        }
        notifyDataSetChanged();
    }

    public void selectAt(int position, View selectedView) {
        // If this turns selection mode on, setSelectionMode first empties the selection, so only
        // this item ends up selected.
        setSelectionMode(true);
        if (position >= 0 && position < items.size()) {
            // A second select of the same item is ignored and sends no listener call.
            if (selectedItems.contains(items.get(position))) {
                return;
            }
            selectedItems.add(items.get(position));
            if (selectionListener != null) {
                selectionListener.onSelectionChanged(getSelectedCount(), position, 0);
                if (getSelectedCount() == items.size()) {
                    selectionListener.onAllSelected();
                }
            }
            if(selectedView != null) {
                if(null != selectedView.getTag()) {
                    Object tag = selectedView.getTag();
                    if (tag instanceof ThumbViewHolder) {
                        ThumbViewHolder holder = (ThumbViewHolder) tag;
                        holder.checkBox.setVisibility(View.VISIBLE);
                        holder.checkArea.setVisibility(View.VISIBLE);
                        holder.checkedOverlay.setVisibility(View.VISIBLE);
                        holder.checkBox.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Copies the entries into the adapter's own list. Passing that same list would empty it at
     * clear before addAll runs, hence the early return. null leaves the list empty. No notify is
     * sent, so the caller must trigger a refresh, and the selection is kept.
     */
    public void setItems(List<GalleryItem.MediaItem> items) {
        if (items == this.items) {
            return;
        }

        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    /**
     * Does nothing if the mode is unchanged. Otherwise it empties the selection without telling
     * the listener and repaints only the rows now laid out; the others pick up the mode when next
     * bound. recyclerView must already have a layout manager.
     */
    public void setSelectionMode(boolean selectionMode) {
        boolean originMode = this.selectionMode;
        this.selectionMode = selectionMode;
        if (originMode == selectionMode) {
            return;
        }
        selectedItems.clear();

        int count = recyclerView.getLayoutManager().getChildCount();
        for (int i = 0; i < count; i++) {
            View view = recyclerView.getLayoutManager().getChildAt(i);

            if(view == null || view.getTag() == null) continue;
            Object tag = view.getTag();
            if (tag instanceof ThumbViewHolder) {
                ThumbViewHolder holder = (ThumbViewHolder) tag;
                holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
                holder.checkArea.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);
                holder.checkedOverlay.setVisibility(View.INVISIBLE);
                holder.checkBox.setChecked(false);
            }
        }
    }

    /**
     * Empties the selection and rebinds, but stays in selection mode.
     */
    public void clearSelection() {
        selectedItems.clear();
        if (selectionListener != null) {
            selectionListener.onSelectionCleared();
        }
        notifyDataSetChanged();
    }

    public ArrayList<GalleryItem.MediaItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public ArrayList<GalleryItem.MediaItem> getSelectedItems() {
        return selectedItems;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Callbacks for selection changes made by taps and by the adapter's public select and deselect
     * methods.
     */
    public interface SelectionListener {
        void onAllSelected();
        void onSelectionCleared();
        /**
         * In the calls shown, deselected is 0 for an added item and 1 for a removed one, and
         * position may be -1.
         */
        void onSelectionChanged(int count, int position, int deselected);
        void onSelectionLimitReached(int count, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position, View view);
        void onItemLongClick(int position, View view);
    }

    /**
     * Picks deselectAt or selectAt from the current state. A position outside the list or a null
     * entry does nothing.
     */
    public void toggleSelection(int position, View view) {
        if (position < 0 || position >= getItemCount()) {
            return;
        }
        GalleryItem.MediaItem item = items.get(position);
        if (item == null) {
            return;
        }
        if (selectedItems.contains(item)) {
            deselectAt(position, view);
        } else {
            selectAt(position, view);
        }
    }

    /**
     * Returns null instead of throwing for an index outside the list.
     */
    public GalleryItem.MediaItem getItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * An item whose id is already listed replaces that entry; a new one goes first, as the newest.
     */
    public void addItem(GalleryItem.MediaItem item) {
        for (GalleryItem.MediaItem listed : items) {
            if (listed.id == item.id) {
                updateItem(item);
                return;
            }
        }
        // Inserting at index 0 moves every existing row down by one, which notifyItemInserted(0)
        // tells the RecyclerView.
        items.add(0, item);
        notifyItemInserted(0);
    }

    /**
     * Searches from the end, replaces the last entry with a matching id by the new object, and
     * rebinds that row. If no id matches, it does nothing. selectedItems still holds the old
     * object, so the row stays checked only if the two are equal.
     */
    public void updateItem(GalleryItem.MediaItem updateItem) {
        int index = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (updateItem.id == items.get(i).id) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            items.set(index, updateItem);
            notifyItemChanged(index);
        }
    }

    /**
     * Looks up each child view once when the row is created, so binds do no further view lookups.
     */
    class ThumbViewHolder extends RecyclerView.ViewHolder{

        private ImageView cover;

        private ImageView thumbnail;

        private ImageView badge;

        private TextView sizeText;

        private GalleryItem.MediaItem item;

        private CheckBox checkBox;

        private ImageView checkedOverlay;

        private View checkArea;

        private CircularProgressBar progressBar;

        private ThumbViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(IdResources.cover);
            thumbnail = (ImageView) itemView.findViewById(IdResources.thumbnail);
            badge = (ImageView) itemView.findViewById(IdResources.badge);
            sizeText = (TextView) itemView.findViewById(IdResources.sizeText);
            checkBox = (CheckBox) itemView.findViewById(IdResources.checkBox);
            checkArea = itemView.findViewById(IdResources.checkArea);
            checkedOverlay = (ImageView) itemView.findViewById(IdResources.checkedOverlay);

            progressBar = (CircularProgressBar) itemView.findViewById(IdResources.progressBar);
            // Gives the spinner a 1 dp stroke in the progress colour, with the width turned into
            // pixels by AppUtil.dpToPx.
            CircularProgressDrawable.Builder stylizer = new CircularProgressDrawable.Builder(
                    itemView.getContext())
                    .color(ColorHelper.getColor(itemView.getContext(), ColorResources.progress))
                    .sweepSpeed(1.0F)
                    .strokeWidth(AppUtil.dpToPx(1.0F))
                    .style(1);
            progressBar.setIndeterminateDrawable(stylizer.build());
        }
    }

}
