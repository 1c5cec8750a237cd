/*
 * Exercises the gallery fragments inside a minimal host instead of the app. HostActivity adds
 * Host, which puts a ThumbPreviewFragment for glass media under a bar container, and through
 * FragmentListener shows the selection bar in that container or removes it. setUp runs Rx io work
 * on the immediate scheduler, registers the glass source, sets GlassSdk's context by reflection
 * and writes three real JPEG files with rows: two photos and a video with rising creation times.
 * Tests drive the grid, pager, viewer and player by clicks and synthetic touches, and run idle()
 * between steps so the main looper and the gallery background thread finish.
 */
package com.zenvevio.glass.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevio.glass.gallery.model.GalleryItem;
import com.zenvevio.glass.uibase.activities.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.common.AppProperties;
import app.fragment.AppFragment;
import com.zenvevio.glass.app.GlassMediaSource;
import galleryregistry.GalleryRegistry;
import app.gallery.cache.AppContext;
import app.gallery.cache.SortableItem;
import app.glass.core.GlassSdk;
import app.resources.IdResources;
import glass.storage.GlassMediaItem;
import host.PhoneMediaStore;
import app.gallery.cache.ThreadManager;
import query.GalleryQueryInfo;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import rx.schedulers.Schedulers;

/**
 * The gallery as the main screen holds it: grid with tabs and multi-select delete, photo viewer,
 * video player; on media rows and files made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class GalleryTest {

    /** Stands where MainFragment holds the gallery: grid plus the selection-bar container. */
    public static class Host extends AppFragment implements FragmentListener {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppContext.init(getContext());
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.setId(app.res.IdRes.fragmentContainer);
            FrameLayout bar = new FrameLayout(getContext());
            bar.setId(View.generateViewId());
            FrameLayout grid = new FrameLayout(getContext());
            grid.setId(View.generateViewId());
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the bar takes its content's height.
            // The grid has height 0 and weight 1, so it fills the rest.
            root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
            root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
            Bundle args = new Bundle();
            args.putString("query_source_type", "gallery_source_glass");
            args.putInt("query_media_type", 3);
            ThumbPreviewFragment thumbs = new ThumbPreviewFragment();
            thumbs.setArguments(args);
            getChildFragmentManager().beginTransaction().replace(grid.getId(), thumbs, "thumbs").commit();
            // The bar is stored as the root's tag, so onFragmentShown can find its id later
            // without a field.
            root.setTag(bar);
            return root;
        }

        @Override
        public void onFragmentShown(Fragment fragment) {
            // replace swaps out whatever the bar container holds, so at most one shown fragment
            // sits there at a time.
            getChildFragmentManager().beginTransaction().replace(((View) getView().getTag()).getId(), fragment).commit();
        }

        @Override
        public void onFragmentHidden(Fragment fragment) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    public static class HostActivity extends AppActivity {
        @Override
        protected int getContentLayoutId() {
            // No layout is inflated here; initContent fills the container in code.
            return 0;
        }

        @Override
        protected void initContent(FrameLayout contentContainer, Bundle savedInstanceState) {
            Host host = new Host();
            host.setRootFragInScreen(true);
            getSupportFragmentManager().beginTransaction().add(contentContainer.getId(), host, "host").commit();
        }
    }

    /**
     * startGallery sets activity, and setUp sets the files, one file per row.
     */
    HostActivity activity;
    File mediaDir, photo1, photo2, video;

    @Before
    public void setUp() throws Exception {
        // io work runs on the calling thread, so queries and deletes finish inside idle().
        // tearDown resets the hook so it does not reach other test classes in the process.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        AppProperties.init(RuntimeEnvironment.getApplication(), "Glass");
        GalleryRegistry.register("gallery_source_glass", GlassMediaSource.class);
        // the context GlassSdk.init gives it at the app's start
        java.lang.reflect.Field context = GlassSdk.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(GlassSdk.getInstance(), RuntimeEnvironment.getApplication());
        mediaDir = new File(Environment.getExternalStorageDirectory(), "Tonot/glass_medias");
        GlassSdk.getInstance().setMediaSavePath(mediaDir.getPath());
        PhoneMediaStore.serve();
        // Creation times 1, 2 and 3 million ascend, and the grid lists the newest first: position
        // 0 is v1, 1 is p2 and 2 is p1, the order the viewer and delete tests rely on.
        photo1 = addMedia(1, "p1.jpg", Color.RED, 1_000_000L, 0);
        photo2 = addMedia(1, "p2.jpg", Color.GREEN, 2_000_000L, 0);
        // 65_000 ms is the duration the grid shows as "01:05".
        video = addMedia(2, "v1.mp4", Color.BLUE, 3_000_000L, 65_000);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    /**
     * Each file is a solid-colour 64 by 48 JPEG, so the pager test can tell pages apart by pixel
     * colour. Each row goes in with load state 2 and newLabel 0.
     */
    File addMedia(int type, String name, int color, long time, long duration) throws Exception {
        File file = new File(mediaDir, name);
        // mkdirs creates the media folder the first time a file is added.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        GlassMediaItem item = new GlassMediaItem();
        item.setMediaType(type);
        item.setRawPath(file.getPath());
        item.setRemoteName(name);
        item.setCreationTime(time);
        item.setMediaDuration(duration);
        item.setLoadState(2);
        item.setNewLabel(0);
        GlassSdk.getMediaStorage().insertMedias(Collections.singletonList(item), false);
        return file;
    }

    ThumbPreviewFragment startGallery() {
        // setup brings the activity to resumed, and idle lets the thumbs query and layout finish
        // so the grid has view holders.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        idle();
        return (ThumbPreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("host")
                .getChildFragmentManager().findFragmentByTag("thumbs");
    }

    /** Lets the gallery thread and the main looper run what is due (io work runs in place). */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            // Each round moves the main looper 600 ms ahead, then drains the background thread's
            // queue. Three rounds catch work that hops between the two threads, such as a
            // background query that posts to main, which posts again.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            shadowOf(ThreadManager.getBackgroundThread().getThread().getLooper()).idle();
        }
    }

    RecyclerView grid(ThumbPreviewFragment thumbs) {
        return thumbs.getView().findViewById(IdResources.thumbList);
    }

    View cell(ThumbPreviewFragment thumbs, int position) {
        // findViewHolderForAdapterPosition returns null for cells not laid out; the three cells
        // here are all laid out.
        return grid(thumbs).findViewHolderForAdapterPosition(position).itemView;
    }

    <T extends Fragment> T top(Class<T> type) {
        // Casting null gives null, so this returns null when no fragment of the type exists.
        return type.cast(find(type, activity.getSupportFragmentManager().getFragments()));
    }

    /**
     * The search is depth-first, and a later sibling's match replaces an earlier one, with a child
     * match preferred to its parent. The result is the innermost match in the last branch that has
     * one; for example, host holding [thumbs, preview] yields preview.
     */
    public static Fragment find(Class<?> type, java.util.List<Fragment> fragments) {
        Fragment last = null;
        for (Fragment f : fragments) {
            Fragment inner = find(type, f.getChildFragmentManager().getFragments());
            if (inner != null || type.isInstance(f)) {
                last = inner != null ? inner : f;
            }
        }
        return last;
    }

    void confirm() {
        dialog.ConfirmDialogFragment dialog = top(dialog.ConfirmDialogFragment.class);
        // Fails the test when no confirmation is open. idle afterwards lets the delete it starts
        // finish.
        assertNotNull(dialog);
        dialog.getView().findViewById(app.promptres.IdRes.positiveButton).performClick();
        idle();
    }

    @Test
    public void browseByTabsThenDeleteTwoBySelection() {
        ThumbPreviewFragment thumbs = startGallery();
        assertEquals(3, grid(thumbs).getAdapter().getItemCount());
        // The sizeText of the video cell at position 0 shows its 65_000 ms as "01:05".
        TextView duration = cell(thumbs, 0).findViewById(IdResources.sizeText);
        assertEquals("01:05", duration.getText().toString());
        assertEquals(View.GONE, cell(thumbs, 0).findViewById(IdResources.cover).getVisibility());

        GalleryQueryInfo photos = new GalleryQueryInfo();
        photos.mediaType = 1;
        // Media type 1 leaves the two photos and type 2 leaves the video. The empty query restores
        // all three before selecting, so positions 0 and 1 are v1 and p2.
        thumbs.applyQueryInfo(photos);
        idle();
        assertEquals(2, grid(thumbs).getAdapter().getItemCount());
        GalleryQueryInfo videos = new GalleryQueryInfo();
        videos.mediaType = 2;
        thumbs.applyQueryInfo(videos);
        idle();
        assertEquals(1, grid(thumbs).getAdapter().getItemCount());
        thumbs.applyQueryInfo(new GalleryQueryInfo());
        idle();

        // The long press starts selecting with v1, and the check area adds p2, which gives "2
        // selected".
        cell(thumbs, 0).performLongClick();
        cell(thumbs, 1).findViewById(IdResources.checkArea).performClick();
        idle();
        TextView count = activity.findViewById(IdResources.countText);
        assertEquals("2 selected", count.getText().toString());
        activity.findViewById(IdResources.actionButton).performClick();
        idle();
        confirm();

        // Only photo1 remains: the grid, the files and the stored rows all lose v1 and p2.
        assertEquals(1, grid(thumbs).getAdapter().getItemCount());
        assertFalse(video.exists());
        assertFalse(photo2.exists());
        assertTrue(photo1.exists());
        assertEquals(1, GlassSdk.getMediaStorage().getAll().size());
    }

    @Test
    public void gridRowsShowTheirOwnStateAndKeepTheFilterOnRecreation() {
        ThumbPreviewFragment thumbs = startGallery();
        GalleryThumbAdapter adapter = (GalleryThumbAdapter) grid(thumbs).getAdapter();
        // Row 0 gets newLabel 3 and row 1 gets loadState 1, and one holder is bound to row 0 and
        // then to row 1. The badge must show row 1's state, not keep row 0's.
        adapter.getItem(0).newLabel = 3;
        adapter.getItem(1).loadState = 1;
        GalleryThumbAdapter.ThumbViewHolder row = adapter.onCreateViewHolder(grid(thumbs), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(IdResources.badge).getVisibility());

        GalleryQueryInfo photos = new GalleryQueryInfo();
        photos.mediaType = 1;
        thumbs.applyQueryInfo(photos);
        idle();
        Bundle saved = new Bundle();
        // The photo filter is saved and the view rebuilt from that state, so the new list must
        // again hold the two photos.
        thumbs.onSaveInstanceState(saved);
        View recreated = thumbs.onCreateView(LayoutInflater.from(activity), null, saved);
        idle();
        RecyclerView list = recreated.findViewById(IdResources.thumbList);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void albumsWithoutMediaSortAsEqual() {
        // SortableItems with a count of 0 compare as equal whatever their names.
        assertEquals(0, new SortableItem("Photos", 0).compareTo(new SortableItem("Videos", 0)));
    }

    @Test
    public void pagerPageLoadsItsOwnItemAfterAnEarlierRemoval() {
        startGallery();
        // A TestScheduler lets the test choose when io work runs, replacing setUp's immediate
        // hook; tearDown's reset undoes it.
        TestScheduler io = new TestScheduler();
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        // The source gives v1, p2, p1, so page 1 is p2 (green).
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(new GlassMediaSource().query(null, 0), null);
        GalleryPagerAdapter.PageHolder page =
                (GalleryPagerAdapter.PageHolder) adapter.instantiateItem(new FrameLayout(activity), 1);
        // Removing item 0 before the page's load runs moves p2 to index 0, and index 1 then holds
        // p1 (red). The page must still load p2.
        adapter.removeItem(0, adapter.getItem(0));
        for (int i = 0; i < 2; i++) {
            // the load's subscribe, then its request, go through the io scheduler
            io.triggerActions();
            idle();
        }
        // Colours are compared rather than matched exactly, since JPEG compression can shift
        // values; green above red shows the page got p2, not p1.
        int pixel = page.imageView.bitmap.getPixel(0, 0);
        assertTrue(Color.green(pixel) > Color.red(pixel));
    }

    /** The page the pager shows. */
    static View shownPage(GalleryViewPager pager) {
        // The shown page is the child whose left edge lies closest to the scroll offset; on a tie,
        // the earlier child stays.
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (shown == null || Math.abs(page.getLeft() - pager.getScrollX()) < Math.abs(shown.getLeft() - pager.getScrollX())) {
                shown = page;
            }
        }
        return shown;
    }

    static void touch(View view, int action, float x, float y, long downTime, long time) {
        // The event carries meta state 0 and is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // The touch goes down at 90% of the width, makes eight moves of 10% every 10 ms, and lifts
        // at 10% after 90 ms. On a 1000-wide view that runs 900, 800, …, 100, a fast leftward drag
        // of 80% that pages forward.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() * 0.9f, y, t, t);
        for (int i = 1; i <= 8; i++) {
            touch(view, MotionEvent.ACTION_MOVE, view.getWidth() * (0.9f - 0.1f * i), y, t, t + 10 * i);
        }
        touch(view, MotionEvent.ACTION_UP, view.getWidth() * 0.1f, y, t, t + 90);
        idle();
    }

    static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Two 50 ms taps at the centre, 100 ms apart, fall within the platform's double-tap
        // timeout.
        touch(view, MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(view, MotionEvent.ACTION_UP, x, y, t, t + 50);
        touch(view, MotionEvent.ACTION_DOWN, x, y, t + 100, t + 100);
        touch(view, MotionEvent.ACTION_UP, x, y, t + 100, t + 150);
        idle();
    }

    @Test
    public void photoViewerSwipesZoomsSharesAndDeletes() {
        ThumbPreviewFragment thumbs = startGallery();
        // Cell 1 is p2, so the pager opens at item 1, and a swipe moves it to p1 at item 2.
        cell(thumbs, 1).performClick();
        idle();
        GalleryPreviewFragment preview = top(GalleryPreviewFragment.class);
        GalleryViewPager pager = preview.getView().findViewById(IdResources.viewPager);
        assertEquals(1, pager.getCurrentItem());

        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        GalleryZoomSafeImageView image = shownPage(pager).findViewById(IdResources.zoomImage);
        // The fitted scale is read first; the double tap must exactly double it.
        float fit = image.getScale();
        doubleTap(image);
        assertEquals(2 * fit, image.getScale(), 0.01f);

        preview.getView().findViewById(IdResources.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo is shared through a content URI with this authority, pointing to the shown
        // file p1.jpg.
        assertEquals("com.zenvevio.glass.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("p1.jpg"));

        // This button opens the delete confirmation for the shown photo.
        preview.getView().findViewById(IdResources.editButton).performClick();
        idle();
        confirm();
        assertFalse(photo1.exists());
        assertEquals(2, GlassSdk.getMediaStorage().getAll().size());
        GalleryPagerAdapter adapter = (GalleryPagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        // After p1 is removed, the pager's current item is the video.
        assertEquals(video.getPath(), adapter.getItem(pager.getCurrentItem()).getPath());
    }

    @Test
    public void videoPlaysPausesSeeksResumesThenDeletes() {
        // The 10_000 ms duration lets the player prepare; a seek to 5_000 ms then reads "00:05".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
                new ShadowMediaPlayer.MediaInfo(10_000, 0));
        ThumbPreviewFragment thumbs = startGallery();
        cell(thumbs, 0).performClick();
        idle();
        GalleryPreviewFragment preview = top(GalleryPreviewFragment.class);
        GalleryViewPager pager = preview.getView().findViewById(IdResources.viewPager);
        // The play icon on the video's page opens VideoFragment, which starts playing at once.
        shownPage(pager).findViewById(IdResources.playIcon).performClick();
        idle();
        VideoFragment player = top(VideoFragment.class);
        assertTrue(player.player.isPlaying());

        View play = player.getView().findViewById(IdResources.playButton);
        // Two clicks are needed before the player reports paused.
        play.performClick();
        play.performClick();
        assertFalse(player.player.isPlaying());
        GallerySeekbar seekBar = player.getView().findViewById(IdResources.seekBar);
        // The listener is called directly with fromUser true, as a user's drag to 5 s would call
        // it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5_000, true);
        TextView at = player.getView().findViewById(IdResources.currentTimeText);
        assertEquals("00:05", at.getText().toString());
        // One click now resumes playback.
        play.performClick();
        idle();
        assertTrue(player.player.isPlaying());

        View delete = player.getView().findViewById(IdResources.actionButton);
        // As with play, two clicks come before the confirmation appears.
        delete.performClick();
        delete.performClick();
        idle();
        confirm();
        idle();
        assertFalse(video.exists());
        // The pager drops to the two photos once the video is gone.
        assertEquals(2, ((GalleryPagerAdapter) pager.getAdapter()).getCount());
    }
}
