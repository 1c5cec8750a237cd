/*
 * Shows media items full screen in a swipeable pager, with a controls overlay for close, share and
 * delete. onContentViewCreated reads the items, start position and album name from the arguments,
 * builds a GalleryPagerAdapter and registers itself as both the page selection listener and the
 * item action listener. Selecting a page clears an item's new label in storage and shows its date;
 * tapping a page toggles the controls through bottom bar animations and a ShowHideAnimator.
 * Deletion runs confirm dialog, then onFragmentFinish, then removeCurrentItem, which deletes
 * through the task executor, scrolls on and drops the item after a delay; finish returns whether
 * the caller must reload. The status bar is hidden while this fragment is visible.
 */
package com.zenvevio.glass.gallery.ui;

import dialog.ConfirmDialogFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.fragment.AppFragment;
import app.fragment.AppContentFragment;

import com.zenvevio.glass.gallery.model.GalleryItem;
import com.zenvevio.glass.uibase.activities.AppActivity;

import app.util.MiscUtils;

import app.gallery.cache.ThreadManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import intent.IntentFactory;

import app.common.AppProperties;
import app.glass.core.GlassSdk;
import app.resources.AnimResources;
import resources.DialogButtons;
import app.resources.IdResources;
import app.resources.LayoutResources;
import app.resources.StringResources;
import app.storage.StoragePaths;
import glass.storage.GlassMediaItem;

public class GalleryPreviewFragment extends AppContentFragment implements GalleryViewPager.PageSelectionListener,
    GalleryPagerAdapter.OnItemActionListener {
    /**
     * The list read from the arguments; the adapter copies it, so later removals change only the
     * adapter's list.
     */
    private ArrayList<GalleryItem.MediaItem> mediaItems;
    private GalleryViewPager viewPager;
    private GalleryPagerAdapter adapter;
    private Animation showAnimation;
    private Animation hideAnimation;
    private View controlsContainer;
    private View bottomBar;
    private TextView dateText;
    private ImageView shareButton;
    private View editButton;
    private ImageView closeButton;
    private String albumName;
    private ShowHideAnimator controlsAnimator;
    /**
     * Set when a new label is cleared or a delete result arrives, then returned to the caller in
     * finish.
     */
    private boolean needRefetch;
    private boolean animationsReady = false;
    private int bizType = 1;
    private String cropSaveFolder = StoragePaths.volatileCacheDir;
    /**
     * Starts true because the controls container is made visible when the view is created.
     */
    private boolean controlsVisible = true;
    private int currentPosition = 0;
    /**
     * Pending delayed removal from removeCurrentItem, kept so onDestroyView can cancel it.
     */
    private Runnable removeRunnable = null;
    /**
     * Show start makes the container visible and the buttons clickable before the animation runs;
     * hide end hides and disables them only after it finishes, so the buttons stay clickable
     * during the hide animation.
     */
    private ShowHideAnimator.AnimationStateListener controlsListener = new ShowHideAnimator.AnimationStateListener() {
        /**
         * 开始将Controls显现（Is Visible）
         */
        @Override
        public void onShowStart() {
            controlsContainer.setVisibility(View.VISIBLE);
            editButton.setClickable(true);
            shareButton.setClickable(true);
        }

        /**
         * 完全显现（Visibility = VISIBLE）
         */
        @Override
        public void onShowEnd() {
        }

        /**
         * 开始将Controls隐藏
         */
        @Override
        public void onHideStart() {
        }

        /**
         * 完全隐藏（Visibility = GONE）
         */
        @Override
        public void onHideEnd() {
            controlsContainer.setVisibility(View.GONE);
            editButton.setClickable(false);
            shareButton.setClickable(false);

        }
    };

    @Override
    public void finish() {
        Bundle bundle = new Bundle();
        // The caller reads the refetch flag under this key.
        bundle.putBoolean("is need refetch", needRefetch);
        setResult(Activity.RESULT_OK, bundle);
        super.finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling the delayed removal stops it from calling into the adapter and pager after
        // the view is gone.
        if (removeRunnable != null) {
            viewPager.removeCallbacks(removeRunnable);
            removeRunnable = null;
        }

        AppActivity.showStatusBar((AppActivity) getActivity());
    }

    @Override
    public void onFragmentFinish(int request, int retCode, Bundle bundle, Bundle resultData) {
        // A confirmed delete dialog and the video fragment returning result code 290 both remove
        // the page now shown.
        if (request == IdResources.deleteRequest && retCode == Activity.RESULT_OK) {
            removeCurrentItem();
        } else if (request == IdResources.videoRequest && retCode == 290) {
            removeCurrentItem();
        }

        super.onFragmentFinish(request, retCode, bundle, resultData);

    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored even when getItem returns null for an out-of-range index.
        currentPosition = position;
        GalleryItem.MediaItem item = adapter.getItem(position);
        if (item == null) {
            return;
        }
        // For a new item, the new label is reset to 0 in the recorder and the caller is told to
        // reload.
        if (item.isNew()) {
            GlassMediaItem mediaItem = new GlassMediaItem();
            mediaItem.setId(item.id);
            mediaItem.setNewLabel(0);
            GlassSdk.getMediaStorage().updateMedia(mediaItem);
            needRefetch = true;
        }
        showDate(item);
    }

    private void onDeleteResult(Boolean isSuccess) {
        // Success and error both set the flag, since the error handler in removeCurrentItem also
        // calls here with false.
        needRefetch = true;
    }

    private void onItemRemoved(int index, GalleryItem.MediaItem item) {
        adapter.removeItem(index, item);
        // Re-enables the swiping that removeCurrentItem switched off while the scroll ran.
        viewPager.setScrollable(true);
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }


    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        Bundle args = getArguments();
        albumName = args.getString("media_album_name", "");
        mediaItems = args.getParcelableArrayList("media_item_parcel");
        currentPosition = args.getInt("media_item_position", 0);
        viewPager = (GalleryViewPager) contentView.findViewById(IdResources.viewPager);
        bottomBar = contentView.findViewById(IdResources.bottomBar);
        dateText = (TextView) contentView.findViewById(IdResources.dateText);
        closeButton = (ImageView) contentView.findViewById(IdResources.closeButton);
        shareButton = (ImageView) contentView.findViewById(IdResources.shareButton);
        controlsContainer = contentView.findViewById(IdResources.controlsContainer);
        editButton = contentView.findViewById(IdResources.editButton);
        viewPager.setPageSelectionListener(this);
        adapter = new GalleryPagerAdapter(mediaItems, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Start position 0 is passed to onPageSelected directly so its date shows and its new
        // label clears right away.
        if (currentPosition == 0) {
            onPageSelected(currentPosition);
        }
        bizType = args.getInt("query_biz_type", bizType);
        cropSaveFolder = args.getString("crop_save_folder", cropSaveFolder);
        closeButton.setOnClickListener(v -> onBackClicked(v));
        shareButton.setOnClickListener(v -> shareItem(v));
        controlsContainer.setVisibility(View.VISIBLE);
        controlsAnimator = new ShowHideAnimator(controlsContainer, AnimationUtils.loadAnimation(getContext(), AnimResources.controlsIn),
            AnimationUtils.loadAnimation(getContext(), AnimResources.controlsOut));
        controlsAnimator.setListener(controlsListener);
        editButton.setClickable(true);
        editButton.setOnClickListener(v -> showOptionsDialog(v));
    }

    /**
     * 显示日期
     * @param selected 当前选中的图片
     */
    private void showDate(GalleryItem.MediaItem selected) {
        // A dateTaken of 0 counts as unknown and hides the date line instead of formatting it.
        if (selected == null || selected.dateTaken == 0) {
            dateText.setVisibility(View.GONE);
            return;
        }
        // dateTaken is read as milliseconds for Date; the date and time parts are formatted
        // separately and passed as two arguments to the dateTimeFormat string.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(selected.dateTaken));
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(selected.dateTaken));
        dateText.setVisibility(View.VISIBLE);
        dateText.setText(getString(StringResources.dateTimeFormat, date, time));
    }

    /**
     * Example: three items with the third shown: the delete is sent at once, newPos is (2 + 1) % 3
     * = 0 so the pager scrolls to the first page, swiping is locked, and after 380 + 160 = 540 ms
     * the third item is removed and swiping unlocked. The delete result is not awaited before the
     * pages change.
     */
    private void removeCurrentItem() {
        int curPos = viewPager.getCurrentItem();
        int oldSize = adapter.getCount();
        List<GalleryItem.MediaItem> items = adapter.getItems();
        if (oldSize == 0 || items == null) {
            return;
        }
        GalleryItem.MediaItem removed = items.get(curPos);
        ThreadManager.getTaskExecutor().deleteMedias(albumName, Collections.singletonList(removed)).subscribe(aBoolean -> onDeleteResult(aBoolean), e -> onDeleteResult(false));
        // With one item or none left to show, the fragment closes instead of scrolling.
        if (oldSize <= 1) {
            finish();
        } else {
            int newPos = (curPos + 1) % oldSize;
            viewPager.switchToItem(newPos, true);
            viewPager.setScrollable(false);
            // the page is dropped from the adapter once the scroll to the next page has finished
            removeRunnable = () -> {
                    onItemRemoved(curPos, removed);
                };
            viewPager.postDelayed(removeRunnable, 380 + 160);
        }
    }

    /**
     * Called on every page tap through onItemTap.
     */
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void hideControls() {
        if (!controlsVisible) {
            return;
        }
        // Animations are loaded on the first toggle, not at view creation.
        initAnimations();
        controlsVisible = false;
        // Clearing first stops a running opposite animation so the new one starts from the bar's
        // current state.
        bottomBar.clearAnimation();
        bottomBar.startAnimation(hideAnimation);
        controlsAnimator.hide(true);
    }

    private void showControls() {
        if (controlsVisible) {
            return;
        }
        initAnimations();
        controlsVisible = true;
        bottomBar.clearAnimation();
        bottomBar.startAnimation(showAnimation);
        controlsAnimator.show(true);
    }

    @Override
    protected void dispatchInvisible(AppFragment lastTopFragment) {
        super.dispatchInvisible(lastTopFragment);
        // The status bar comes back only if the fragment that was on top asked to keep it through
        // fragment_keep_status_bar.
        if (shouldKeepStatusBar(lastTopFragment)) {
            AppActivity.showStatusBar((AppActivity) getActivity());
        }
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        AppActivity.hiddenStatusBar((AppActivity) getActivity());
    }

    /**
     * Returns false when there is no fragment or it has no arguments.
     */
    private boolean shouldKeepStatusBar(AppFragment lastTopFragment) {
        if (lastTopFragment == null) {
            return false;
        }

        Bundle args = lastTopFragment.getArguments();
        if (args == null) {
            return false;
        }
        return MiscUtils.isTrue(args.getBoolean("fragment_keep_status_bar"));
    }

    @Override
    public void openVideo(GalleryItem.MediaItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("video_path", item.getPath());
        bundle.putLong("video_create_time", item.dateTaken);
        bundle.putBoolean("video_loop", false);
        bundle.putBoolean("fragment_disable_transit_anim", true);
        // The result comes back through onFragmentFinish under videoRequest.
        startFragmentForResult(IdResources.videoRequest, VideoFragment.class, bundle);
    }

    private void showOptionsDialog(View v) {
        // Only items with load state 2 can be deleted. Others show the error toast. The dialog
        // result arrives as deleteRequest.
        GalleryItem.MediaItem selected = adapter.getItem(viewPager.getCurrentItem());
        if (selected == null || selected.loadState != 2) {
            Toast.makeText(AppProperties.getInstance().getContext(), StringResources.errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }else{
            String title = selected.isVideo() ? getString(StringResources.deleteVideoTitle) : getString(StringResources.deleteImageTitle);
            ConfirmDialogFragment deleteFrag = new ConfirmDialogFragment();
            deleteFrag.setTitle(title);
            deleteFrag.setMessage(getString(StringResources.deleteMessage));
            deleteFrag.setPositiveButton(getString(StringResources.positiveText), DialogButtons.positive);
            deleteFrag.setNegativeButton(getString(StringResources.negativeText), DialogButtons.negative);
            startFragmentForResult(IdResources.deleteRequest, deleteFrag);
        }
    }

    private void shareItem(View v) {
        // Only items with load state 2 can be shared. The shareChooserSetting string picks a branch.
        // The two branches pair media type 2 with share and open in opposite ways.
        GalleryItem.MediaItem selected = adapter.getItem(viewPager.getCurrentItem());
        if (selected == null || selected.loadState != 2) {
            Toast.makeText(AppProperties.getInstance().getContext(), StringResources.errorMessage, Toast.LENGTH_SHORT).show();
        }else {
            // The setting is compared as the text "false"; any other value takes the second
            // branch.
            if ("false".equals(getString(StringResources.shareChooserSetting))) {
                Intent shareIntent = null;
                if (selected.getMediaType() == 2) {
                    shareIntent = IntentFactory.buildShareIntent(
                        getResources().getString(StringResources.shareTitle),
                        Collections.singletonList(selected.getPath()));
                } else {
                    shareIntent = IntentFactory.buildOpenIntent(
                        getResources().getString(StringResources.openInTitle),
                        Collections.singletonList(selected.getPath()));
                }
                // The factory may return null, in which case nothing is started.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            } else {
                Bundle shareBundle = new Bundle();
                ArrayList<String> sharePaths = new ArrayList<>();
                sharePaths.add(selected.getPath());
                Intent shareIntent = null;
                if (selected.getMediaType() == 2) {
                    shareIntent = IntentFactory.buildOpenIntent(
                        getResources().getString(StringResources.openInTitle),
                        sharePaths);
                } else {
                    shareIntent = IntentFactory.buildShareIntent(
                        getResources().getString(StringResources.shareTitle),
                        sharePaths);
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        }
    }

    /**
     * Runs once, guarded by animationsReady; both animations share one listener, which makes the
     * close button clickable at each start and unclickable on repeat.
     */
    private void initAnimations() {
        if (animationsReady) {
            return;
        }
        animationsReady = true;
        hideAnimation = AnimationUtils.loadAnimation(getContext(), AnimResources.bottomBarOut);
        showAnimation = AnimationUtils.loadAnimation(getContext(), AnimResources.bottomBarIn);
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                closeButton.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                closeButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        };

        // The bottom bar's visibility is never changed here, so fillAfter is what keeps it in the
        // end state of the show or hide animation.
        showAnimation.setFillAfter(true);
        hideAnimation.setFillAfter(true);

        showAnimation.setAnimationListener(animationListener);
        hideAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutResources.galleryPreview;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onItemTap(GalleryItem.MediaItem item) {
        toggleControls();
    }
}
