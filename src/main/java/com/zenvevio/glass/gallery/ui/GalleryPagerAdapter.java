/*
 * Supplies view pager pages for a list of media items and reuses page views through a pool.
 * instantiateItem takes a holder from the pool or inflates a new layout, stores a clone of the
 * item, binds icons, background and click handlers through bindItem, and gives the image view an
 * Observable that loads the bitmap on the io scheduler. destroyItem clears the bitmap and returns
 * the holder to the pool. removeItem sets the notifying flag around notifyDataSetChanged, so
 * getItemPosition reports new indexes or POSITION_NONE only during that refresh. Taps and video
 * clicks are forwarded to the listener.
 */
package com.zenvevio.glass.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvevio.glass.gallery.model.GalleryItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import app.common.AppProperties;

import resources.ColorResources;
import app.resources.IdResources;
import app.resources.LayoutResources;

import app.gallery.cache.ThreadManager;

import app.util.ColorHelper;

public class GalleryPagerAdapter extends PagerAdapter {
    /**
     * The adapter's own list, filled in the constructor; getItems hands out this live list, so
     * changes made through it skip notifyDataSetChanged.
     */
    List<GalleryItem.MediaItem> items;
    OnItemActionListener listener;
    /**
     * Detached holders waiting for reuse; push and pop both work at the head, so the most recently
     * destroyed page is reused first.
     */
    LinkedList<PageHolder> recyclePool;
    /**
     * True only while removeItem runs notifyDataSetChanged, which is the only time getItemPosition
     * reports moved or removed pages.
     */
    boolean notifying;

    public interface OnItemActionListener {
        void onItemTap(GalleryItem.MediaItem item);

        void openVideo(GalleryItem.MediaItem item);
    }

    public GalleryPagerAdapter(List<GalleryItem.MediaItem> mediaItems, OnItemActionListener listener) {
        // Copying the list means later adds or removes on the caller's list do not reach the
        // pager; the item objects themselves are shared.
        items = new ArrayList<>();
        items.addAll(mediaItems);
        this.listener = listener;
        recyclePool = new LinkedList<>();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object != null && object instanceof PageHolder) {
            PageHolder holder = (PageHolder) object;
            holder.imageView.clearBitmap();
            // A position of -1 marks a pooled holder as bound to no page until instantiateItem
            // sets a real one.
            holder.setPosition(-1);
            container.removeView(holder.rootView);
            recyclePool.push(holder);
        }
    }

    /**
     * Both icons and the click listener are reset first because a recycled holder still carries
     * the previous item's state; a null item leaves the page in that reset state.
     */
    private void bindItem(int position, PageHolder holder) {
        GalleryZoomSafeImageView iv = holder.getImageView();
        ImageView playImg = holder.getPlayIcon();
        ImageView mediaImg = holder.getTypeIcon();
        playImg.setVisibility(View.GONE);
        mediaImg.setVisibility(View.GONE);
        iv.setOnClickListener(null);
        GalleryItem.MediaItem item = items.get(position);
        if (item != null) {
            Context context = AppProperties.getInstance().getContext();
            if (listener != null) {
                // The lambdas capture the object from items, not the holder's clone, so the
                // listener receives the adapter's own instance.
                iv.setOnClickListener(v -> onItemClicked(item, v));
            }
            // Load state 2 items get the media background, plus the play icon if the media type is
            // 2. Other items show the type icon on the placeholder background.
            if (item.loadState == 2) {
                if (item.getMediaType() == 2) {
                    playImg.setVisibility(View.VISIBLE);
                    playImg.setOnClickListener(v -> onVideoClicked(item, v));
                } else {
                    playImg.setVisibility(View.GONE);
                }
                mediaImg.setVisibility(View.GONE);
                iv.setBackgroundColor(context.getResources().getColor(ColorResources.mediaBackground));
            } else {
                mediaImg.setVisibility(View.VISIBLE);
                playImg.setVisibility(View.GONE);
                iv.setBackgroundColor(ColorHelper.getColor(context, ColorResources.placeholderBackground));
            }
        }
    }

    private void onItemClicked(GalleryItem.MediaItem item, View v) {
        if (listener != null) {
            listener.onItemTap(item);
        }
    }

    private void onVideoClicked(GalleryItem.MediaItem item, View v) {
        if (listener != null) {
            listener.openVideo(item);
        }
    }

    public GalleryItem.MediaItem getItem(int index) {
        if (items == null || index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    /**
     * The item is removed by equals, not by index, so the position argument does not decide which
     * entry goes.
     */
    public void removeItem(int position, GalleryItem.MediaItem item) {
        notifying = true;
        items.remove(item);
        notifyDataSetChanged();
        notifying = false;
    }

    @Override
    public int getItemPosition(Object object) {
        // Example: items [A, B, C], remove B: C's holder now maps to index 1 and B's holder gets
        // POSITION_NONE, so the pager destroys that page. holder.item is a clone, so contains and
        // indexOf find it only if MediaItem's equals treats a clone as equal.
        if (notifying && object != null && object instanceof PageHolder) {
            PageHolder holder = (PageHolder) object;
            GalleryItem.MediaItem targetItem = holder.item;
            if (targetItem != null && items.contains(targetItem)) {
                return items.indexOf(targetItem);
            } else {
                return POSITION_NONE;
            }
        } else {
            // Outside removeItem every page is reported unchanged, so a plain refresh does not
            // rebuild existing pages.
            return POSITION_UNCHANGED;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Returns null when out of range or when the item is null. isViewFromObject and
        // destroyItem accept null.
        if (position >= items.size() || items.get(position) == null) {
            return null;
        }
        PageHolder holder = null;
        View innerView = null;
        if (recyclePool.size() > 0) {
            holder = recyclePool.pop();
            innerView = holder.rootView;
        } else {
            // Inflated with no parent because the view is attached by container.addView below,
            // both for new and pooled holders.
            innerView = LayoutInflater.from(container.getContext()).inflate(LayoutResources.galleryPagerItem, null);
            holder = new PageHolder(innerView);
        }
        holder.setPosition(position);
        // The holder keeps its own snapshot, which getItemPosition later looks up in items.
        holder.item = items.get(position).clone();
        bindItem(position, holder);
        // This must follow bindItem: the imageView field is read directly here and is filled only
        // by getImageView inside bindItem on a new holder.
        holder.imageView.setSource(loadBitmap(position));
        container.addView(innerView);
        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A null object, as instantiateItem returns for an out-of-range or null item, casts
        // without error and yields false.
        PageHolder holder = (PageHolder) object;
        return holder != null && view == holder.rootView;
    }

    public List<GalleryItem.MediaItem> getItems() {
        return items;
    }

    private Observable<Bitmap> loadBitmap(int position) {
        // The item is looked up in items when the page is created, on the main thread, so a
        // removal before the io load runs cannot shift it.
        return Observable.just(items.get(position))
            .flatMap(new Func1<GalleryItem.MediaItem, Observable<Bitmap>>() {
                @Override
                public Observable<Bitmap> call(GalleryItem.MediaItem item) {
                    // The actual load is delegated to the ThreadManager handler;
                    // subscribeOn(Schedulers.io()) makes this call run on an io thread when the
                    // source is subscribed.
                    return ThreadManager.getHandler().loadBitmap(item);
                }
            })
            .subscribeOn(Schedulers.io());
    }

    /**
     * Child views are looked up once on first access and cached; destroyItem reads imageView
     * directly, which is set because every holder passed bindItem before it was shown.
     */
    static class PageHolder {
        int position;
        View rootView;
        ImageView typeIcon;
        ImageView playIcon;
        GalleryZoomSafeImageView imageView;
        GalleryItem.MediaItem item;

        public PageHolder(View rootView) {
            this.rootView = rootView;
        }

        public GalleryZoomSafeImageView getImageView() {
            if (imageView == null) {
                imageView = (GalleryZoomSafeImageView) rootView.findViewById(IdResources.zoomImage);
            }
            return imageView;
        }

        public ImageView getTypeIcon() {
            if (typeIcon == null) {
                typeIcon = (ImageView) rootView.findViewById(IdResources.typeIcon);
            }
            return typeIcon;
        }

        public ImageView getPlayIcon() {
            if (playIcon == null) {
                playIcon = (ImageView) rootView.findViewById(IdResources.playIcon);
            }
            return playIcon;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
