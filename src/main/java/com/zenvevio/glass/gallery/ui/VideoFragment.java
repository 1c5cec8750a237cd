/*
 * Plays one video whose path, loop flag and creation time come from the fragment arguments, with a
 * tap-toggled top bar, bottom bar and play button. A VideoPlayer renders into the video container
 * and reports back through playerListener, which updates the seek bar and time labels, swaps the
 * play/pause icon, hides the controls when playback starts, notifies an optional parent
 * VideoStateListener, and closes the page on completion unless a share is running. Single taps
 * show or hide the controls with animations and are ignored while any animation runs; double taps
 * pause or resume. The share button opens GalleryShareFragment for result, and the action button
 * asks for confirmation before finishing with result 290; share events and request results clear
 * shareInProgress. The screen stays on while playing, and the status bar stays hidden except while
 * a fragment that asked to keep it is in front.
 */
package com.zenvevio.glass.gallery.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import dialog.ConfirmDialogFragment;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import log.Logger;
import media.TimeFormatter;
import media.VideoPlayer;
import app.model.QzoneShareErrorEvent;
import model.QzoneShareProgressEvent;
import app.resources.AnimResources;
import resources.ColorResources;
import resources.DrawableResources;
import app.resources.IdResources;
import app.resources.LayoutResources;
import app.resources.StringResources;
import app.util.MiscUtils;

import com.zenvevio.glass.uibase.activities.AppActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

public class VideoFragment extends AppContentFragment {

    /**
     * Passed to Date as milliseconds since the epoch; 0, the default when the argument is missing,
     * leaves the date label untouched.
     */
    private long createTime;
    private String videoPath;
    /**
     * Defaults to true when the arguments lack video_loop; passed to the player in startPlayback.
     */
    private boolean loop;

    /**
     * UI
     */
    private VideoContainer videoContainer;
    private View topBar;
    private View bottomBar;
    private ImageView playButton;
    private TextView durationText;
    private TextView currentTimeText;
    private GallerySeekbar seekBar;
    private TextView dateText;

    /**
     * Animation for controls
     */
    private Animation topBarShowAnim;
    private Animation topBarHideAnim;
    private Animation bottomBarShowAnim;
    private Animation bottomBarHideAnim;
    private Animation playButtonShowAnim;
    private Animation playButtonHideAnim;
    /**
     * Number of control animations currently running, raised in onAnimationStart and lowered in
     * onAnimationEnd; taps that would toggle the controls are ignored while it is above 0. A
     * showControls call starts three animations, so the count climbs to 3 and back to 0.
     */
    private int animationCount;
    /**
     * Starts false even though onContentViewCreated sets the views GONE; playerListener.onStart
     * calls hideControls, which for GONE views only flips this flag, so the next single tap runs
     * showControls.
     */
    private boolean controlsHidden = false;
    /**
     * Guards initAnimations so the animations and their listener are built only once per instance.
     */
    private boolean animationsReady = false;

    // Video player object
    VideoPlayer player;

    // Callback listener
    private VideoStateListener callback;

    // Dragging progress bar
    private boolean seeking = false;

    /**
     * Set by onPause only when it paused an active player, so onResume restarts playback only in
     * that case; onResume always clears it.
     */
    private boolean resumeOnVisible = false;
    /**
     * 由于分享有异步操作，在没有完成之前不能关闭页面
     */
    private boolean shareInProgress = false;

    /**
     * Only views that are VISIBLE are animated, and their visibility is left unchanged; the
     * fill-after set in initAnimations keeps the hide animation's end state on screen.
     */
    private void hideControls() {
        if (controlsHidden) {
            return;
        }

        // Set before animating so a second call returns at once.
        controlsHidden = true;

        // Hide top bar
        if (topBar.getVisibility() == View.VISIBLE) {
            topBar.clearAnimation();
            topBar.startAnimation(topBarHideAnim);
        }

        // Hide bottom bar
        if (bottomBar.getVisibility() == View.VISIBLE) {
            bottomBar.clearAnimation();
            bottomBar.startAnimation(bottomBarHideAnim);
        }

        // Hide play button
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.clearAnimation();
            playButton.startAnimation(playButtonHideAnim);
        }
    }

    private void startPlayback() {
        // With no path, no player is created and the screen-on flag stays as it was.
        if (MiscUtils.isEmptyString(videoPath)) {
            return;
        }

        // An existing player is reused and set up again rather than replaced.
        if (player == null) {
            player = new VideoPlayer(getContext(), ImageView.ScaleType.CENTER_INSIDE);
        }
        player.setup(videoContainer, videoPath, playerListener, loop);
        setKeepScreenOn(true);
    }

    /**
     * 根据fragment的参数，判断是否继续隐藏状态栏。
     *
     * @param fragment 要切换去的fragment
     * @return 是否保持状态栏
     */
    private boolean shouldKeepStatusBar(AppFragment fragment) {
        if (fragment == null) {
            return false;
        }

        Bundle bundle = fragment.getArguments();
        if (bundle == null) {
            return false;
        }

        // The flag is read from the arguments of the fragment coming to the front;
        // shareClickListener sets it to true for the share page.
        return MiscUtils.isTrue(bundle.getBoolean("fragment_keep_status_bar"));
    }

    private void toggleControlsIfIdle() {
        // Returns while any control animation runs, the same rule onSingleTap applies.
        if (animationCount > 0) {
            return;
        }
        toggleControls();
    }

    private void updateDateText() {
        // 0 means no creation time was passed, so the label keeps its layout text.
        if (createTime == 0) {
            return;
        }

        // Date and time are formatted separately in the default locale, the time as 24-hour HH:mm,
        // then joined by the videoDateFormat string.
        String date = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(new Date(createTime));
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(createTime));

        String text = getString(StringResources.videoDateFormat, date, time);
        dateText.setText(text);
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        // With no activity attached there is no window to change, so the call does nothing.
        if (getActivity() == null) {
            return;
        }

        if (keepScreenOn) {
            Logger.info("FragmentGalleryVideo", "set keep screen on");

            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Logger.info("FragmentGalleryVideo", "cancel keep screen on");

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void initAnimations() {
        if (this.animationsReady) {
            return;
        }

        this.animationsReady = true;

        // 加载动画
        this.playButtonShowAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.showAnim);
        // Each of the six views gets its own Animation instance, although they load from only two
        // resources, one for show and one for hide.
        this.playButtonHideAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.hideAnim);
        this.bottomBarShowAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.showAnim);
        this.bottomBarHideAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.hideAnim);
        this.topBarShowAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.showAnim);
        this.topBarHideAnim = AnimationUtils.loadAnimation(getContext(),
                AnimResources.hideAnim);

        // 监听器
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            // One listener is shared by all six animations, so animationCount totals whatever is
            // running across the three views.
            @Override
            public void onAnimationStart(Animation animation) {
                animationCount++;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationCount--;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Fill-after keeps each view at its animation's end state, which leaves the controls
        // hidden after a hide animation without changing their visibility.
        this.playButtonShowAnim.setFillAfter(true);
        this.playButtonHideAnim.setFillAfter(true);
        this.topBarHideAnim.setFillAfter(true);
        this.topBarShowAnim.setFillAfter(true);
        this.bottomBarShowAnim.setFillAfter(true);
        this.bottomBarHideAnim.setFillAfter(true);

        this.playButtonShowAnim.setAnimationListener(listener);
        this.playButtonHideAnim.setAnimationListener(listener);
        this.topBarHideAnim.setAnimationListener(listener);
        this.topBarShowAnim.setAnimationListener(listener);
        this.bottomBarShowAnim.setAnimationListener(listener);
        this.bottomBarHideAnim.setAnimationListener(listener);
    }

    private void showConfirmDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(StringResources.confirmTitle));
        dialog.setMessage(getString(StringResources.confirmMessage));
        dialog.setPositiveButton(getString(StringResources.confirmButton), ColorResources.accent);
        dialog.setNegativeButton(getString(StringResources.cancelLabel), ColorResources.primary);
        // Request code 272: an OK in onFragmentFinish sets result 290 and closes this page.
        startFragmentForResult(272, dialog);
    }

    private void showControls() {
        if (!controlsHidden) {
            return;
        }

        // Show top bar
        if (topBar.getVisibility() != View.VISIBLE) {
            // The views start GONE in onContentViewCreated, so the first show must make them
            // VISIBLE before animating.
            topBar.setVisibility(View.VISIBLE);
        }

        // Show bottom bar
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        // Show play button
        if (playButton.getVisibility() != View.VISIBLE) {
            playButton.setVisibility(View.VISIBLE);
        }

        controlsHidden = false;
        // Cancels any animation still on each view, such as an unfinished hide, before the show
        // animations start.
        playButton.clearAnimation();
        topBar.clearAnimation();
        bottomBar.clearAnimation();

        playButton.startAnimation(playButtonShowAnim);
        bottomBar.startAnimation(bottomBarShowAnim);
        topBar.startAnimation(topBarShowAnim);
    }

    private void toggleControls() {
        if (this.controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    /**
     * Pauses or resumes, then mirrors player.isPlaying() into the screen-on flag and the
     * play/pause icon. Returns early before a player exists.
     */
    private void togglePlayPause() {
        if (player == null) {
            return;
        }

        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
        // The state is read back from the player after the call rather than inferred from the
        // branch taken.
        boolean playing = player.isPlaying();
        setKeepScreenOn(playing);
        playButton.setImageResource(playing ? DrawableResources.pauseIcon : DrawableResources.playIcon);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only a parent fragment that implements VideoStateListener gets playback callbacks;
        // otherwise callback stays null and the player listener skips it.
        if (getParentFragment() instanceof VideoStateListener) {
            this.callback = (VideoStateListener) getParentFragment();
        }

        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onContentViewCreated(View contentView, Bundle savedInstanceState) {
        // Arguments are read before startPlayback below, which needs videoPath and loop.
        Bundle bundle = getArguments();
        if (bundle != null) {
            videoPath = bundle.getString("video_path");
            // 默认循环播放
            loop = bundle.getBoolean("video_loop", true);
            createTime = bundle.getLong("video_create_time", 0);
        }

        videoContainer = (VideoContainer) contentView.findViewById(IdResources.videoContainer);
        videoContainer.setOnComboTouchListener(new VideoContainer.ComboTouchListener() {

            @Override
            public void onDoubleTap() {
                togglePlayPause();
            }

            @Override
            public void onSingleTap() {
                // Same idle check as toggleControlsIfIdle; a double tap toggles playback instead.
                if (animationCount > 0) {
                    return;
                }

                toggleControls();
            }
        });
        currentTimeText = (TextView) contentView.findViewById(IdResources.currentTimeText);
        durationText = (TextView) contentView.findViewById(IdResources.durationText);
        dateText = (TextView) contentView.findViewById(IdResources.dateText);
        playButton = (ImageView) contentView.findViewById(IdResources.playButton);
        seekBar = (GallerySeekbar) contentView.findViewById(IdResources.seekBar);

        ImageView backButton = (ImageView) contentView.findViewById(IdResources.backButton);
        ImageView shareButton = (ImageView) contentView.findViewById(IdResources.shareButton);
        ImageView actionButton = (ImageView) contentView.findViewById(IdResources.actionButton);

        topBar = contentView.findViewById(IdResources.topBar);
        bottomBar = contentView.findViewById(IdResources.bottomBar);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the controls are hidden, a tap on this or the other bar buttons only
                // brings the controls back; the button's own action needs a second tap.
                if (controlsHidden) {
                    toggleControlsIfIdle();
                    return;
                }
                finish();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsHidden) {
                    toggleControlsIfIdle();
                    return;
                }
                togglePlayPause();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsHidden) {
                    toggleControlsIfIdle();
                    return;
                }
                showConfirmDialog();
            }
        });
        shareButton.setOnClickListener(shareClickListener);

        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek; progress set by onProgress from the player arrives with
                // fromUser false, so it does not seek back.
                if (fromUser) {
                    player.seekTo(progress);
                    currentTimeText.setText(TimeFormatter.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is paused during a drag only if the player allows it; seeking records
                // that, so onStopTrackingTouch resumes only what it paused.
                if (player.canPause()) {
                    seeking = true;
                    player.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seeking) {
                    seeking = false;
                    player.play();
                }
            }
        });

        updateDateText();

        // Time labels read zero until the first onProgress call.
        currentTimeText.setText(TimeFormatter.formatTime(0L));
        durationText.setText(TimeFormatter.formatTime(0L));

        startPlayback();
        initAnimations();

        /**
         * 初始化
         */
        playButton.setVisibility(View.GONE);
        // Controls start GONE while controlsHidden is still false; see that field for how the
        // first taps behave.
        topBar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    protected int getContentLayoutId() {
        return LayoutResources.videoLayout;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getVideoShareProgress(@Nullable QzoneShareProgressEvent event) {
        if (event == null) {
            return;
        }

        // Any share progress event with finished set ends the share, which lets onCompleted close
        // the page again.
        if (event.finished) {
            shareInProgress = false;
        }
    }

    @Override
    public void onDestroyView() {
        // The player is released and dropped, so togglePlayPause, onPause and onResume treat it as
        // absent afterwards.
        if (player != null) {
            player.release();
        }
        player = null;

        super.onDestroyView();

        // The screen-on flag is cleared so that it does not outlive this view.
        setKeepScreenOn(false);

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle result) {
        // 272 is the confirmation dialog and 273 the share page; a cancelled share page clears
        // shareInProgress so that completion can close this page again.
        if (requestCode == 272 && resultCode == Activity.RESULT_OK) {
            setResult(290);
            finish();
        } else if (requestCode == 273 && resultCode == Activity.RESULT_CANCELED) {
            shareInProgress = false;
        }

        super.onFragmentFinish(requestCode, resultCode, args, result);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only an active player is paused; resumeOnVisible records this so that onResume restarts
        // only that case, and the screen may sleep in the meantime.
        if (player != null && player.isActive()) {
            player.pause();
            resumeOnVisible = true;
            setKeepScreenOn(false);
        }

        Logger.debug("FragmentGalleryVideo", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null && resumeOnVisible) {
            player.play();
            setKeepScreenOn(true);
        }
        // Cleared in every case, so a later resume does not restart playback that onPause did not
        // stop.
        resumeOnVisible = false;

        Logger.debug("FragmentGalleryVideo", "onResume");
    }

    @Override
    protected boolean isTranslucent() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareError(QzoneShareErrorEvent event) {
        // A share error also ends the share, so completion can close the page again.
        shareInProgress = false;
    }

    @Override
    protected void dispatchInvisible(AppFragment fragment) {
        super.dispatchInvisible(fragment);
        // Runs when another fragment covers this one; the status bar is shown only if that
        // fragment asked for it in its arguments.
        if (shouldKeepStatusBar(fragment)) {
            AppActivity.showStatusBar((AppActivity) getActivity());
        }
    }

    @Override
    protected void dispatchVisible() {
        // Each time this page becomes visible again the status bar is hidden, undoing what
        // dispatchInvisible may have shown.
        super.dispatchVisible();

        // 重新隐藏状态栏
        AppActivity.hiddenStatusBar((AppActivity) getActivity());
    }

    /**
     * Shares only this video: one path under share_video_paths, plus fragment_keep_status_bar and
     * fragment_disable_transit_anim set to true, opened under request code 273.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controlsHidden) {
                toggleControlsIfIdle();
                return;
            }
            if (!TextUtils.isEmpty(videoPath)) {
                // Set before opening the share page so that reaching the end of the video does not
                // close this page while the share runs.
                shareInProgress = true;

                Bundle bundle = new Bundle();
                ArrayList<String> videoPaths = new ArrayList<String>();
                videoPaths.add(videoPath);
                bundle.putStringArrayList("share_video_paths", videoPaths);
                bundle.putBoolean("fragment_keep_status_bar", true);
                bundle.putBoolean("fragment_disable_transit_anim", true);

                startFragmentForResult(273, GalleryShareFragment.class, bundle);
            }
        }
    };

    // listen to video playing events
    VideoPlayer.PlayerListener playerListener = new VideoPlayer.PlayerListener() {

        @Override
        public void onCompleted() {
            // Shows the play icon, then closes the page unless a share is still running.
            playButton.setImageResource(DrawableResources.playIcon);

            if (!shareInProgress) {
                finish();
            }
        }

        @Override
        public void onSeekReady() {
            // Seeking is enabled only when the player reports a positive duration; the null checks
            // cover a call when the seek bar or player is absent.
            if (seekBar != null && player != null) {
                seekBar.setSeekable(player.getDuration() > 0);
            }
        }

        @Override
        public void onProgress(int at, int duration) {
            // Max is set before progress because SeekBar clamps progress to its current max; for
            // example, at 5000 of 10000 needs max 10000 in place first.
            seekBar.setMax(duration);
            seekBar.setProgress(at);

            currentTimeText.setText(TimeFormatter.formatTime(at));
            durationText.setText(TimeFormatter.formatTime(duration));
        }

        @Override
        public void onStart() {
            playButton.setImageResource(DrawableResources.pauseIcon);

            // Playback start hides the controls, and this is also what sets controlsHidden for the
            // initial GONE state.
            hideControls();
            if (callback != null) {
                callback.onPlaybackStarted();
            }
        }

        @Override
        public void onStop() {
            // Unlike onCompleted, a stop only resets the icon and notifies the parent; it does not
            // close the page.
            playButton.setImageResource(DrawableResources.playIcon);

            if (callback != null) {
                callback.onPlaybackStopped();
            }
        }

        @Override
        public void onPause() {
            playButton.setImageResource(DrawableResources.playIcon);
        }
    };

    public interface VideoStateListener {
        void onPlaybackStarted();

        void onPlaybackStopped();
    }
}
