/*
 * Shows the media of one query in a three-column grid, lets the user open an item in a preview
 * screen or pick several items to delete, and keeps the list in step with media storage. The query
 * info comes from saved state or arguments and is pushed to the shared task executor. The
 * executor's asynchronous query results arrive on the main thread in onQueryFinished. Storage
 * change callbacks are posted to the main handler and patch the adapter one item at a time, while
 * sync events, preview results and finished deletes trigger a full refetch. Select mode ties the
 * adapter's selection state to a selection bar that the parent fragment shows or hides.
 */
package com.zenvevio.glass.gallery.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

import app.fragment.AppChildFragment;

import com.zenvevio.glass.gallery.model.GalleryItem;

import app.util.CollectionUtils;

import app.gallery.cache.ThreadManager;

import query.GalleryQueryInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.ThreadMode;

import glass.storage.EntityCache;
import glass.storage.GlassMediaItem;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import app.holder.QuickStartEvent;

import app.resources.IdResources;
import app.resources.LayoutResources;
import app.resources.ResourceIdsC;
import app.resources.StringResources;

import eventbus.AppEventBus;
import app.eventbus.Subscribe;

import app.glass.core.GlassSdk;

import app.util.MiscUtils;

import dialog.ConfirmDialogFragment;

import android.support.v7.widget.DefaultItemAnimator;

import sync.StartSyncEvent;

import log.Logger;

/**
 * 网格形式媒体数据浏览界面
 */
public class ThumbPreviewFragment extends AppChildFragment
        implements EntityCache.ChangeListener {

    /** 媒体浏览回调  回调父 Fragment */
    private FragmentListener parentListener;

    /** 展示媒体文件的 RecyclerView 数据管理类 */
    private GalleryThumbAdapter adapter;

    /** 媒体文件为空时展示的视图 */
    private View emptyView;

    /** 媒体文件为空时的 提示文字 */
    private TextView emptyHintText;

    /**
     * Set only from the filter of the first finished query; it is passed to the preview, used as
     * the delete scope and used as the filter on a sync refetch.
     */
    private String albumName;

    /** 是否首次获取数据 */
    private boolean firstQuery = true;

    /** 页面是否自动加载数据 */
    private boolean autoLoad = true;

    /** 媒体文件类型 全部、视频、图片*/
    private int mediaType;

    /** 媒体列表 TOP 点击事件 选择媒体文件全选、删除*/
    private GalleryItemFragment selectionBar;

    /** 删除媒体文件对话框是否正在显示 */
    private boolean deleteDialogShowing = false;

    /**
     * Storage change callbacks are posted through this handler, so the adapter is only changed on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a delete is in flight; onQueryFinished drops any result that arrives meanwhile,
     * so a list queried before the delete finished is not shown.
     */
    private volatile boolean loading = false;

    /**
     * Only one query subscription is kept; fetchMedia cancels the previous one so an older result
     * cannot overwrite a newer one.
     */
    private Subscription querySubscription;

    /**
     * Mirrors the adapter's selection mode; only setSelectMode changes it.
     */
    private boolean selectMode;

    /** 媒体浏览展示控制 回调*/
    GalleryItemFragment.SelectionListener selectionBarCallback =
            new GalleryItemFragment.SelectionListener() {
                @Override
                public void onDeleteClick() {
                    showDeleteDialog();
                }

                @Override
                public void onCheckChanged(boolean checked) {
                    // The bar's check box works as select-all: checking selects every item and
                    // unchecking clears the selection.
                    if (checked) {
                        adapter.selectAll();
                    } else {
                        adapter.clearSelection();
                    }
                }
            };

    /** 没有媒体数据文件列表的视图 的点击事件 */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the empty view's button posts a QuickStartEvent for other bus subscribers to
            // handle.
            AppEventBus.getDefault().post(new QuickStartEvent());
        }
    };

    /** 媒体文件列表界面回调 */
    GalleryThumbAdapter.SelectionListener adapterCallback =
            new GalleryThumbAdapter.SelectionListener() {
                @Override
                public void onAllSelected() {
                    selectionBar.setCount(adapter.getSelectedCount());
                }

                @Override
                public void onSelectionChanged(int selectCount, int position, int deselected) {
                    // For example, with 12 items, selecting the 12th ticks the bar's check box and
                    // deselecting any one unticks it again.
                    if (selectCount == adapter.getItemCount()) {
                        selectionBar.setChecked(true);
                    } else {
                        selectionBar.setChecked(false);
                    }
                    selectionBar.setCount(selectCount);
                }

                @Override
                public void onSelectionCleared() {
                    selectionBar.setCount(adapter.getSelectedCount());
                }

                @Override
                public void onSelectionLimitReached(int count, int position) {
                    // The hint follows the executor's current media type: 2 uses the video
                    // strings, 3 the mixed strings, and anything else keeps the image strings.
                    // "count" picks the singular or plural form and is also the format argument.
                    int queryMediaType = ThreadManager.getTaskExecutor().getQueryInfo().mediaType;
                    int resId = count == 1 ? StringResources.selectLimitImageOne : StringResources.selectLimitImageMany;
                    if (queryMediaType == 2) {
                        resId = (count == 1) ? StringResources.selectLimitVideoOne : StringResources.selectLimitVideoMany;
                    } else if (queryMediaType == 3) {
                        resId = (count == 1) ? StringResources.selectLimitMediaOne : StringResources.selectLimitMediaMany;
                    }
                    String hint = getContext().getResources().getString(resId, count);
                    Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
                }
            };

    /** 媒体文件列表界面回调 点击事件 */
    GalleryThumbAdapter.ItemClickListener itemClickCallback =
            new GalleryThumbAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position, View cover) {
                    // Outside select mode a tap opens the preview; in select mode it toggles the
                    // tapped item's selection.
                    if (!(isSelectMode() && adapter != null)) {
                        if (position >= adapter.getItemCount()) {
                            return;
                        }
                        GalleryItem.MediaItem item = adapter.getItem(position);
                        if (item == null) {
                            return;
                        }
                        // Only items whose loadState is 2 open the preview; taps on any other item
                        // are ignored.
                        if (item.loadState != 2) {
                            return;
                        }
                        // The preview gets the whole list and the tapped index, and its result
                        // comes back to onFragmentFinish under the galleryPreview request code.
                        Bundle args = new Bundle();
                        args.putParcelableArrayList(
                                "media_item_parcel", adapter.getItems());
                        args.putString("media_album_name", albumName);
                        args.putInt(
                                "media_item_position", position);
                        ThumbPreviewFragment.this.startFragmentForResult(
                                ThumbPreviewFragment.this,
                                IdResources.galleryPreview,
                                GalleryPreviewFragment.class,
                                args);
                    } else {
                        adapter.toggleSelection(position, cover);
                    }
                }

                @Override
                public void onItemLongClick(int position, View cover) {
                    if (adapter == null) {
                        return;
                    }
                    // A long press enters select mode only when autoLoad is on; otherwise it does
                    // nothing.
                    if (!isAutoLoad()) {
                        return;
                    }
                    if (!isSelectMode()) {
                        ThumbPreviewFragment.this.setSelectMode(true);
                    }
                    adapter.selectAt(position, cover);
                }
            };

    /**
     * 当删除一个文件时 判断是否刷新视图
     * @param objectId
     */
    private void removeMedia(long objectId) {
        GlassMediaItem glassItem = GlassSdk
                .getMediaStorage().getById(objectId);
        // Nothing is removed when storage has no item for objectId.
        if (glassItem == null) {
            return ;
        }
        if (adapter == null) {
            return ;
        }
        // The empty view's visibility is recomputed only when the adapter actually held the item.
        if (adapter.removeById(glassItem.getId())) {
            emptyView.setVisibility(adapter.getItemCount() > 0
                    ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 获取媒体数据
     * @param albumIdFilter
     */
    public void fetchMedia(String albumIdFilter) {
        Logger.info("ThumbPreviewFragment", "start fetch media data");
        // Cancelling first means only the latest query's result reaches onQueryFinished.
        cancelQuery();
        // 这里的 mediaType 是在 readQueryInfo(Bundle argument) 获得的
        querySubscription = ThreadManager.getTaskExecutor()
                .queryMedias(albumIdFilter, mediaType).observeOn(AndroidSchedulers
                        .mainThread())
                .subscribe(new Action1<List<GalleryItem.MediaItem>>() {
                    @Override
                    public void call(List<GalleryItem.MediaItem> item) {
                        // The filter is passed along so the first finished query can record it as
                        // albumName.
                        onQueryFinished(albumIdFilter, item);
                    }
                });
    }

    private void cancelQuery() {
        if (querySubscription != null) {
            querySubscription.unsubscribe();
            querySubscription = null;
        }
    }

    @SuppressLint("CheckResult")
    public void clearUnusedMedias() {
        Logger.info("ThumbPreviewFragment", "clear unusal medias");
        // The cleanup runs on an io thread, then a full unfiltered refetch on the main thread
        // shows the cleaned list; the returned 0 only gives the Observable a value to emit.
        Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                ThreadManager.getTaskExecutor().clearUnusualMedias();
                return 0;
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        fetchMedia(null);
                    }
                });
    }

    private void onQueryFinished(
            String albumIdFilter, List<GalleryItem.MediaItem> list) {
        // Results that arrive during a delete are dropped; deleteMedias clears loading and
        // refetches once the delete is over.
        if (loading) {
            return;
        }
        Logger.debug("ThumbPreviewFragment",
                "query finish, count: %s ",
                list == null ? 0 : list.size());
        // albumName is captured once, from the first result's filter; later refetches do not
        // change it.
        if (firstQuery) {
            firstQuery = false;
            this.albumName = albumIdFilter;
        }
        if (adapter != null) {
            // The whole list is replaced and the grid fully redrawn, and the empty view then shows
            // only if no items remain.
            adapter.setItems(list);
            adapter.notifyDataSetChanged();
            emptyView.setVisibility(adapter.getItemCount() > 0
                    ? View.GONE : View.VISIBLE);
        } else {
            // Without an adapter there is nothing to show, so the empty view is displayed.
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("CheckResult")
    private void deleteMedias(List<GalleryItem.MediaItem> itemList) {
        // An empty selection starts no delete and leaves loading false.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        loading = true;
        // The executor gets its own copy of the list, independent of later changes to itemList.
        // loading is cleared before the refetch, after the delete or its error, so that fetch's
        // result is not dropped.
        ThreadManager.getTaskExecutor()
                .deleteMedias(albumName,
                        new ArrayList<>(itemList))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        loading = false;
                        fetchMedia(null);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        loading = false;
                        fetchMedia(null);
                    }
                });
    }

    private void deleteSelected() {
        // The grid is updated at once, right after the delete is started and without waiting for
        // it; the refetch after the delete then brings the list back in line with storage.
        if (adapter != null) {
            ArrayList<GalleryItem.MediaItem> deletedItem =
                    adapter.getSelectedItems();
            Logger.info("ThumbPreviewFragment",
                    "delete selected %d medias", deletedItem.size());
            deleteMedias(deletedItem);
            adapter.removeItems(deletedItem);
            // The count is refreshed after removal, then select mode is left, which also unticks
            // and hides the selection bar.
            selectionBar.setCount(adapter.getSelectedCount());
            setSelectMode(false);
            emptyView.setVisibility(adapter.getItemCount() > 0
                    ? View.GONE : View.VISIBLE);
        }
    }

    private void initMedias(Bundle args) {
        Logger.debug("ThumbPreviewFragment", "initMedias");
        // args here is the saved state at the only call site. readQueryInfo applies it, or the
        // arguments when there is none, so it decides the executor's query info and mediaType.
        if (args != null) {
            Logger.info("ThumbPreviewFragment", "savedInstanceState not null");
            GalleryQueryInfo queryInfo =
                    GalleryQueryInfo.fromBundle(args);
            ThreadManager.getTaskExecutor().setQueryInfo(queryInfo);
        }
        readQueryInfo(args != null ? args : getArguments());
        // The first fetch always runs without an album filter.
        fetchMedia(null);
    }

    void readQueryInfo(Bundle argument) {
        GalleryQueryInfo queryInfo
                = GalleryQueryInfo.fromBundle(argument);
        Logger.info("ThumbPreviewFragment",
                "query info: %s", queryInfo);
        // mediaType is also kept locally because fetchMedia and insertMedia filter by it.
        ThreadManager.getTaskExecutor().setQueryInfo(queryInfo);
        mediaType = queryInfo.mediaType;
    }

    private void insertMedia(long objectId) {
        GlassMediaItem glassItem = GlassSdk
                .getMediaStorage().getById(objectId);
        if (glassItem == null) {
            return ;
        }
        // The storage item is copied into the adapter's MediaItem form before it is filtered by
        // type.
        GalleryItem.MediaItem item = GalleryItem.MediaItem.create(
                glassItem.getMediaType(),
                glassItem.getId(),
                glassItem.getRawPath(),
                glassItem.getThumbPath(),
                glassItem.getCreationTime(),
                glassItem.getMediaDuration(),
                glassItem.getNewLabel(),
                glassItem.getLoadState());
        // mediaType 3 accepts every item, 2 only videos and 1 only non-videos; any other value
        // adds nothing. For example, a new photo arriving while type 2 is shown is skipped.
        switch (mediaType) {
            case 3:
                adapter.addItem(item);
                break;
            case 2:
                if (item.isVideo()) {
                    adapter.addItem(item);
                }
                break;
            case 1:
                if (!item.isVideo()) {
                    adapter.addItem(item);
                }
                break;
            default:
        }
    }

    private void showDeleteDialog() {
        if (adapter == null) {
            return;
        }
        List<GalleryItem.MediaItem> selected =
                adapter.getSelectedItems();
        int selectedImageCount = 0;
        int selectedVideoCount = 0;
        if (selected != null) {
            for (GalleryItem.MediaItem item : selected) {
                // Items whose media type has bit 2 set count as videos and the rest as images; for
                // example type 3 counts as a video and type 1 as an image.
                if ((item.getMediaType() & 2)
                        == 2) {
                    selectedVideoCount++;
                } else {
                    selectedImageCount++;
                }
            }
        }
        String dialogTitle;
        // Only images gives an image title and only videos a video title, each in singular or
        // plural form. A mix, or no selection at all, uses the total, so 2 images and 1 video give
        // deleteMediaCount with 3.
        if (selectedImageCount != 0 && selectedVideoCount == 0) {
            int resId = selectedImageCount == 1
                    ? StringResources.deleteImageOne
                    : StringResources.deleteImageMany;
            dialogTitle = getResources()
                    .getString(resId, selectedImageCount);
        } else if (selectedImageCount == 0 && selectedVideoCount != 0) {
            int resId = selectedVideoCount == 1
                    ? StringResources.deleteVideoOne
                    : StringResources.deleteVideoMany;
            dialogTitle = getResources().getString(
                    resId,  selectedVideoCount);
        } else {
            int totalCount = selectedVideoCount + selectedImageCount;
            dialogTitle = getResources().getString(
                    StringResources.deleteMediaCount, totalCount);
        }
        // Set before the dialog opens and cleared in onFragmentFinish whichever button closes it.
        deleteDialogShowing = true;
        ConfirmDialogFragment actionFragment =
                new ConfirmDialogFragment();
        actionFragment.setTitle(dialogTitle);
        actionFragment.setMessage(getString(StringResources.deleteDialogMessage));
        actionFragment.setPositiveButton(getString(
                StringResources.deleteDialogConfirm), ResourceIdsC.positiveButtonStyle);
        actionFragment.setNegativeButton(
                getString(StringResources.deleteDialogCancel),
                ResourceIdsC.negativeButtonStyle);
        // Request code 272 routes the dialog's result to deleteSelected in onFragmentFinish.
        ThumbPreviewFragment.this.startFragmentForResult(
                ThumbPreviewFragment.this,
                272,
                actionFragment);
    }

    private void setSelectMode(boolean enabled) {
        if (enabled) {
            // The count is refreshed before the bar is shown, so the bar opens with the current
            // number.
            selectionBar.setCount(adapter.getSelectedCount());
            showInParent(selectionBar);
        } else {
            // Leaving select mode unticks the bar so it does not come back checked the next time.
            selectionBar.setChecked(false);
            hideInParent(selectionBar);
        }
        adapter.setSelectionMode(enabled);
        selectMode = enabled;
    }

    public void applyQueryInfo(GalleryQueryInfo queryInfo) {
        if (queryInfo == null) {
            return;
        }
        // Only the empty hint depends on mediaType here; an unknown type keeps the previous hint
        // but is still stored and fetched.
        switch (queryInfo.mediaType) {
            case 3:
                emptyHintText.setText(StringResources.emptyMediaHint);
                break;
            case 2:
                emptyHintText.setText(StringResources.emptyVideoHint);
                break;
            case 1:
                emptyHintText.setText(StringResources.emptyImageHint);
                break;
            default:
        }
        mediaType = queryInfo.mediaType;
        ThreadManager.getTaskExecutor().setQueryInfo(queryInfo);
        fetchMedia(null);
    }

    public void showInParent(Fragment containee) {
        if (parentListener != null) {
            parentListener.onFragmentShown(containee);
        }
    }

    public void hideInParent(Fragment containee) {
        if (parentListener != null) {
            parentListener.onFragmentHidden(containee);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parent = getParentFragment();
        if (parent != null) {
            // A non-null parent must implement FragmentListener or the cast throws
            // ClassCastException; with no parent, showInParent and hideInParent do nothing.
            parentListener = (FragmentListener) parent;
        }
    }

    /**
     * 页面创建 展示媒体文件列表 绑定相关点击事件
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutResources.fragmentThumbPreview, container, false);
        // Without max_select_count in the arguments, the selection limit defaults to 100000.
        int selectLimit = getArguments().getInt(
                "max_select_count", 100000);
        RecyclerView mediaList = root.findViewById(IdResources.thumbList);
        adapter = new GalleryThumbAdapter(
                getActivity(), mediaList, adapterCallback);
        adapter.setItemClickListener(itemClickCallback);
        mediaList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter.setMaxSelection(selectLimit);
        Logger.info("ThumbPreviewFragment",
                "limit count: %d", selectLimit);
        mediaList.setAdapter(adapter);

        // A 2 dp gap, converted to pixels, separates the cells of the three-column grid.
        int spacing = MiscUtils.dpToPx(getContext(), 2.0f);
        mediaList.addItemDecoration(new GridSpacingItemDecoration(
                3, spacing));
        mediaList.setItemAnimator(new DefaultItemAnimator());
        mediaList.getItemAnimator().setAddDuration(500);
        mediaList.getItemAnimator().setRemoveDuration(500);

        emptyView = root.findViewById(IdResources.emptyStub);
        // The empty layout may still be a ViewStub; it is inflated here so its hint text and
        // button can be found.
        if (emptyView instanceof ViewStub) {
            emptyView = ((ViewStub) emptyView).inflate();
        }
        emptyHintText = emptyView.findViewById(IdResources.emptyHint);
        TextView quickStartBtn = emptyView.findViewById(IdResources.quickStartButton);
        quickStartBtn.setOnClickListener(emptyClickListener);
        // Stays hidden until a query result shows that the list is empty.
        emptyView.setVisibility(View.GONE);
        selectionBar = new GalleryItemFragment();
        selectionBar.setSelectionListener(selectionBarCallback);
        // Runs last, after the adapter, empty view and selection bar exist, because the fetch
        // result and the selection callbacks use them.
        initMedias(savedInstanceState);
        return root;
    }

    @Override
    public void onDestroy() {
        Logger.info("ThumbPreviewFragment", "onDestroy");
        // Unsubscribing stops a pending query from updating the views of a destroyed fragment.
        cancelQuery();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The executor's current query info is saved so initMedias can restore it when the
        // fragment is recreated.
        GalleryQueryInfo.toBundle(
                ThreadManager.getTaskExecutor().getQueryInfo(), outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Storage changes and bus events are received only between onStart and onStop; with
        // autoLoad on, the fetch here picks up changes missed while the fragment was stopped.
        GlassSdk.getMediaStorage().addListener(2, this);
        AppEventBus.getDefault().register(this);
        if (isAutoLoad()) {
            fetchMedia(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GlassSdk.getMediaStorage().removeListener(2, this);
        AppEventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle argument, Bundle result) {
        if (requestCode == 272) {
            // Only an OK result deletes; the dialog flag is cleared either way.
            if (resultCode == Activity.RESULT_OK) {
                deleteSelected();
            }
            deleteDialogShowing = false;
        } else if (requestCode == IdResources.galleryPreview) {
            if (result != null) {
                // The preview asks for a refetch through the "is need refetch" flag in its result
                // bundle.
                boolean isRefetch = result.getBoolean("is need refetch");
                if (isRefetch) {
                    fetchMedia(null);
                }
            }
        }
        super.onFragmentFinish(requestCode, resultCode, argument, result);
    }

    /**
     * 媒体文件变化时 回调 回调返回变化文件的 id
     * @param action
     * @param id
     * @param entityType
     */
    @Override
    public void onChanged(
            final int action, final long id, int changedFlags) {
        // Work moves to the main thread; action and id are final so the posted Runnable can
        // capture them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Action 2 (update) adds the item or replaces the one with its id, action 1
                // removes, and any other action is ignored.
                if (action == 2) {
                    insertMedia(id);
                } else if (action == 1){
                    removeMedia(id);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean isDeleteDialogShowing() {
        return deleteDialogShowing;
    }

    public boolean isAutoLoad() {
        return autoLoad;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void toggleSelectMode(boolean enabled) {
        if (adapter == null) {
            return;
        }
        if (enabled) {
            // Entering select mode needs autoLoad, just as a long press does; leaving it needs
            // only an adapter.
            if (isAutoLoad() && !isSelectMode()) {
                setSelectMode(true);
            }
        } else {
            setSelectMode(false);
        }
    }

    /**
     * 收到数据同步完成的消息 重新获取数据
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaListSyncFinished(StartSyncEvent event) {
        // Unlike the other refetches, which pass no filter, a sync refetch filters by albumName.
        fetchMedia(albumName);
    }
}
