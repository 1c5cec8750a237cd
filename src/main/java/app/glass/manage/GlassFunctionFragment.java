/*
 * A page fragment that shows the paired glass's name, battery level, free storage and a firmware
 * "new" badge, and offers photo, video and live-stream entries. While the page is visible it
 * registers on the app event bus, requests system status at once and then every 5 s, and draws
 * each GlassSystemStatusEvent as a segmented battery bar, a power line and a storage line that
 * also enables or disables the capture buttons. Photo and video requests go to FeatureModule on an
 * io thread and report back on the main thread, while the videoPending and photoPending flags hold
 * button state until an event, a failure or a 3-second timer clears them. Live entries pass
 * through a confirmation to stop syncing, a QQ login, or Play Services and GET_ACCOUNTS checks
 * before a live fragment is opened.
 */
package app.glass.manage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenvevio.glass.R;
import com.zenvevio.glass.app.livepreview.LiveDisplayBaseFragment;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.hotspot.BasePageFragment;
import app.ble.exception.BleException;
import bus.AppEventBus;
import bus.OnEvent;
import app.common.AppProperties;
import app.common.AppUtil;
import glass.control.FeatureModule;
import glass.control.SystemStatusScene;
import app.glass.core.GlassSdk;
import dialog.ConfirmDialogFragment;
import events.BindResult;
import events.GattStateEvent;
import events.RecordingStartedEvent;
import events.RecordingStoppedEvent;
import app.device.GattSyncManager;
import app.util.ScreenSize;
import app.calriza.LivePrepareFragment;
import app.calriza.QZoneLiveFragment;
import app.calriza.YouTubeLiveFragment;
import log.Logger;
import qq.QqLoginCallback;
import qq.QqLoginRequest;
import app.holder.QuickStartEvent;
import app.util.ColorHelper;
import app.share.ShareCore;
import sync.RegularCancelSyncEvent;
import app.update.CurrentVersionTask;
import app.update.UpdateModule;
import app.update.VersionCheckTask;
import upgrade.FirmwareUpgradeFragment;
import fotamodel.FotaUpgradeInfo;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class GlassFunctionFragment extends BasePageFragment {
    /**
     * Tag for every Logger call in this class.
     */
    private static final String TAG = "GlassFunctionFragment";

    /**
     * Segment width and margin are set in initViews; initPowerSegments then widens the margin and
     * fixes segmentCount. updatePowerSegments reuses all three, and a count of zero makes it skip
     * drawing.
     */
    private int segmentWidth;
    private int segmentMargin;
    private int segmentCount;
    /**
     * Last accepted recording duration in milliseconds, where a value above zero means recording.
     * While a video request is pending, updateRecordingState compares new values against this one.
     */
    private long recordingDuration;
    /**
     * SystemClock.elapsedRealtime base for the on-screen timer, back-dated by the duration the
     * glass reports.
     */
    private long recordingStartTime = 0;
    /**
     * True from setTakeVideoRecording until a start/stop event, a state change or a failed
     * request. While it is true, photo clicks are ignored, the ticker leaves the button text alone
     * and the bus registration is kept when the page is hidden.
     */
    private boolean videoPending;
    /**
     * Set by updateStorageText and read when recording stops, so the photo button comes back only
     * if space remains.
     */
    private boolean storageFull;
    /**
     * True during the 3-second window after a photo request; while it holds, a storage update does
     * not re-enable the video button.
     */
    private boolean photoPending;
    /**
     * Each subscription is null when not running; the cancel helpers unsubscribe and null it so
     * the matching start method can create it again.
     */
    private Subscription recordingTimer = null;
    private Subscription syncTimeout = null;
    private Subscription statusPolling = null;
    private Button btnTakePhoto;
    private Button btnTakeVideo;
    private LinearLayout llBtnGroup;
    private FrameLayout flPowerIndication;
    private LinearLayout llPowerIndication;
    private TextView tvPowerStatus;
    private TextView tvStorageStatus;
    private TextView tvGlassName;
    private ImageView ivVersionNewLabel;
    private View ivArrow;
    private CircularProgressBar circularProgress;
    private LinearLayout llGlassManage;
    private View rootView;

    private int colorText;
    private int colorTextHint;
    private int colorWarning;
    private int colorCharging;

    private Drawable chargingDrawable;
    private Drawable warningDrawable;
    /**
     * Removes itself on success or failure so repeated checks do not stack callbacks; onVersion
     * hands the glass's current version to checkRomVersion.
     */
    private VersionCheckTask.VersionCheckCallback versionCallback = new VersionCheckTask.VersionCheckCallback() {
        @Override
        public void onSuccess(FotaUpgradeInfo versionInfo) {
            UpdateModule.getInstance().removeVersionCheckCallback(this);
            updateNewVersionLabel();
        }

        @Override
        public void onVersion(String version) {
            checkRomVersion(version);
        }

        @Override
        public void onFailure(@Nullable BleException e) {
            UpdateModule.getInstance().removeVersionCheckCallback(this);
        }
    };

    /**
     * Registration is guarded because a page hidden with a video request pending stays registered.
     * When connected and a version check is due, the check is started on an io thread and the
     * method returns before refreshControls; otherwise only the current firmware version is
     * fetched.
     */
    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        if (!AppEventBus.getDefault().isRegistered(this)) {
            AppEventBus.getDefault().register(this);
        }

        updateGlassInfo();
        refreshSystemStatus();
        startStatusPolling();
        updateNewVersionLabel();

        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            if (VersionCheckTask.isCheckDue()) {
                // The dummy item only moves the checkVersion call off the main thread; its value
                // is ignored by registerRomListener.
                Observable.just("check")
                        .observeOn(Schedulers.io())
                        .subscribe(this::registerRomListener);
                return;
            } else {
                fetchRomVersion();
            }
        }
        refreshControls();
    }

    /**
     * Stops the ticker and polling, but keeps the bus registration while a video request is
     * pending so the start or stop event still reaches this page.
     */
    @Override
    public void onBecomeInvisible() {
        super.onBecomeInvisible();
        cancelRecordingTimer();
        cancelStatusPolling();
        if (!videoPending) {
            AppEventBus.getDefault().unregister(this);
        }
    }

    /**
     * Also unregisters, because onBecomeInvisible may have left the registration in place.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A video request pending when the page was hidden kept the bus registration, and a
        // recording event since then may have started the ticker.
        cancelRecordingTimer();
        if (AppEventBus.getDefault().isRegistered(this)) {
            AppEventBus.getDefault().unregister(this);
        }
    }

    private void cancelRecordingTimer() {
        if (null != recordingTimer) {
            recordingTimer.unsubscribe();
            recordingTimer = null;
        }
    }

    private void cancelStatusPolling() {
        if (null != statusPolling) {
            statusPolling.unsubscribe();
            statusPolling = null;
        }
    }

    /**
     * Colours are resolved here because onAttach runs before onCreateView, and initViews already
     * uses colorText and colorTextHint.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.colorText = ColorHelper.getColor(getContext(), R.color.app_text);
        this.colorTextHint = ColorHelper.getColor(getContext(), R.color.app_text_hint);
        this.colorWarning = ColorHelper.getColor(getContext(), R.color.color_warning);
        this.colorCharging = ColorHelper.getColor(getContext(), R.color.color_status_charging);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_glass_function, container, false);
        // Runs once after the first layout with a real height, since getTop and measured heights
        // are zero before that; removing the listener keeps the margins from being added again on
        // later layouts.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (0 == rootView.getHeight()) {
                    return;
                }
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutGlassView(rootView);
            }
        });

        initViews(rootView);
        return rootView;
    }

    /**
     * Sizes the glass image to the root width at a 1500:800 ratio, e.g. width 1080 gives height
     * 576, then spreads part of the leftover height above the manage link into bottom margins.
     */
    private void layoutGlassView(View rootView) {
        View ivGlassView = rootView.findViewById(R.id.iv_glass_view);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) ivGlassView.getLayoutParams();
        layoutParams.width = rootView.getWidth();
        layoutParams.height = layoutParams.width * 800 / 1500;
        ivGlassView.setLayoutParams(layoutParams);

        // The new height is taken from the params, not from measurement, because the image has not
        // been measured again at this size.
        int ivGlassViewHeight = layoutParams.height;
        int otherViewHeight;
        otherViewHeight = getViewHeightWithMargins(rootView, R.id.ll_glass_name);
        otherViewHeight += getViewHeightWithMargins(rootView, R.id.tv_storage_status);
        otherViewHeight += getViewHeightWithMargins(rootView, R.id.tv_power_status);
        otherViewHeight += getViewHeightWithMargins(rootView, R.id.fl_power_indication);
        otherViewHeight += getViewHeightWithMargins(rootView, R.id.ll_btn_group);

        // Free space is the manage link's top minus 120 dp, the image and the five other blocks.
        // For example, top 1800, 120 dp = 360 px, image 576 and blocks 600 give 264, so 66 px is
        // added to each margin; a negative result shrinks the margins.
        int spaceValue = llGlassManage.getTop() - AppUtil.dpToPx(120.0F) - ivGlassViewHeight - otherViewHeight;
        // a quarter of the free space is pushed below the glass image and the button group
        int topHeight = (int) (spaceValue * 0.25);

        shiftBottomMargin(rootView, R.id.ll_btn_group, topHeight);
        shiftBottomMargin(rootView, R.id.iv_glass_view, topHeight);
    }

    /**
     * Adds to the existing margin rather than replacing it, so each call moves the view further.
     */
    private void shiftBottomMargin(View rootView, int viewId, int topHeight) {
        View target = rootView.findViewById(viewId);
        RelativeLayout.LayoutParams targetLayoutParams =
                (RelativeLayout.LayoutParams) target.getLayoutParams();
        targetLayoutParams.bottomMargin = targetLayoutParams.bottomMargin + topHeight;
        target.setLayoutParams(targetLayoutParams);
    }

    /**
     * Height plus vertical margins; the cast requires the view's parent to be a RelativeLayout.
     */
    private int getViewHeightWithMargins(View rootView, int viewId) {
        View target = rootView.findViewById(viewId);
        RelativeLayout.LayoutParams targetLayoutParams =
                (RelativeLayout.LayoutParams) target.getLayoutParams();
        return target.getMeasuredHeight() + targetLayoutParams.bottomMargin
                + targetLayoutParams.topMargin;
    }

    /**
     * Binds views, wires clicks and puts the page in a loading state with both capture buttons
     * disabled until a status event reports enough storage.
     */
    private void initViews(View rootView) {
        btnTakePhoto = rootView.findViewById(R.id.btn_take_photo);
        btnTakeVideo = rootView.findViewById(R.id.btn_take_video);
        llBtnGroup = rootView.findViewById(R.id.ll_btn_group);
        flPowerIndication = rootView.findViewById(R.id.fl_power_indication);
        llPowerIndication = rootView.findViewById(R.id.ll_power_indication);
        tvPowerStatus = rootView.findViewById(R.id.tv_power_status);
        tvStorageStatus = rootView.findViewById(R.id.tv_storage_status);
        tvGlassName = rootView.findViewById(R.id.tv_glass_name);
        ivVersionNewLabel = rootView.findViewById(R.id.iv_version_new_label);
        ivArrow = rootView.findViewById(R.id.iv_arrow);
        circularProgress = rootView.findViewById(R.id.circularProgress);
        llGlassManage = rootView.findViewById(R.id.ll_glass_manage);
        chargingDrawable = getResources().getDrawable(R.drawable.icon_charging);
        warningDrawable = getResources().getDrawable(R.drawable.icon_warning);

        rootView.findViewById(R.id.iv_quick_start_enter).setOnClickListener(view -> {
            openQuickStart(view);
        });

        rootView.findViewById(R.id.text_glass_manage).setOnClickListener(view -> {
            openGlassManage(view);
        });

        btnTakePhoto.setOnClickListener(view -> {
            onTakePhotoClick(view);
        });

        btnTakeVideo.setOnClickListener(view -> {
            onTakeVideoClick(view);
        });

        // Each live entry carries its own request code so onFragmentFinish knows which target to
        // open after the sync-cancel dialog.
        rootView.findViewById(R.id.tv_live_preview).setOnClickListener(view -> {
            onLiveTargetClick(LiveTarget.Preview, R.id.request_code_preview_live_cancel_sync);
        });

        rootView.findViewById(R.id.tv_live_qzone).setOnClickListener(view -> {
            onLiveTargetClick(LiveTarget.QZone, R.id.request_code_qzone_live_cancel_sync);
        });

        rootView.findViewById(R.id.tv_live_youtube).setOnClickListener(view -> {
            onLiveTargetClick(LiveTarget.YouTube, R.id.request_code_youtube_live_cancel_sync);
        });

        // These must be set before initPowerSegments, which divides the usable width by them.
        segmentWidth = AppUtil.dpToPx(6.0F);
        segmentMargin = AppUtil.dpToPx(7.0F);
        initPowerSegments();
        tvStorageStatus.setTextColor(colorTextHint);
        tvStorageStatus.setText(getText(R.string.str_glass_storage_loading_tips));
        btnTakePhoto.setEnabled(false);
        btnTakeVideo.setEnabled(false);
        tvPowerStatus.setTextColor(colorText);
        tvPowerStatus.setCompoundDrawablePadding(0);
        tvPowerStatus.setCompoundDrawables(null, null, null, null);
        tvPowerStatus.setText(getText(R.string.str_glass_power_loading_tips));
        updateNewVersionLabel();
    }

    /**
     * Fits as many segments as the screen width minus 36 dp per side allows. For example, at 1080
     * px and density 3 the usable width is 864 and a cell is 18 + 2×21 = 60, giving 14 segments;
     * the remainder of 24 adds (int)(24/14/2) = 0 px per side.
     */
    private void initPowerSegments() {
        int screenWidth = getScreenSize().width;
        segmentCount = (screenWidth - AppUtil.dpToPx(36.0F) * 2) / (segmentWidth + segmentMargin * 2);

        int width = screenWidth - AppUtil.dpToPx(36.0F) * 2;
        float remainder = width % (segmentWidth + segmentMargin * 2);
        // spread the leftover width over the segment margins
        if (0 != remainder) {
            segmentMargin += (int) (remainder / segmentCount / 2);
        }
        // One params object is shared by every segment, so all get the same size and margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(segmentWidth, AppUtil.dpToPx(18.0F));
        params.setMargins(segmentMargin, 0, segmentMargin, 0);

        for (int i = 0; i < segmentCount; i++) {
            View view = new View(getContext());
            view.setLayoutParams(params);
            // Inserting at index i puts the segments at children 0 to count−1, which
            // updatePowerSegments reads by index.
            llPowerIndication.addView(view, i);
        }
    }

    /**
     * Reads the default display's pixel size through the application context held by
     * AppProperties.
     */
    private ScreenSize getScreenSize() {
        Context context = AppProperties.getInstance().getContext();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return new ScreenSize(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Guarded because bus events can arrive before the view exists. Shows the status rows and the
     * bonded device name.
     */
    private void updateGlassInfo() {
        if (null == rootView) {
            return;
        }
        llBtnGroup.setVisibility(View.VISIBLE);
        flPowerIndication.setVisibility(View.VISIBLE);
        tvPowerStatus.setVisibility(View.VISIBLE);
        tvStorageStatus.setVisibility(View.VISIBLE);
        String glassName = DefaultSyncManager.getInstance().getBondDeviceName();
        tvGlassName.setText(glassName);
    }

    /**
     * Free space is passed as total minus used, in the same units as the event fields.
     */
    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onReceiveSystemStatus(GlassSystemStatusEvent event) {
        if (null == rootView) {
            return;
        }
        updateGlassInfo();
        updatePowerViews(event.batteryLevel, event.charging);
        updateStorageText(event.storageTotal - event.storageUsed);
        // duration is taken as milliseconds of recording; zero or less means no recording is
        // running.
        updateRecordingState(event.recordingDuration);
    }

    /**
     * Clears videoPending before updating, so the pending filter in updateRecordingState cannot
     * drop the idle state.
     */
    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onRecordingStopped(RecordingStoppedEvent event) {
        videoPending = false;
        updateRecordingState(-1);
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onRecordingStarted(RecordingStartedEvent event) {
        videoPending = false;
        updateRecordingState(100);
    }

    private void updatePowerViews(int powerLevel, boolean isCharging) {
        updatePowerText(powerLevel, isCharging);
        updatePowerSegments(powerLevel);
    }

    /**
     * Filled segments = ceil(level × count / 100). With 14 segments, 50 gives 7 and 1 gives
     * ceil(0.14) = 1, so any nonzero level shows one segment, while 0 shows none. Below 30 uses
     * the low palette, and exactly 100 uses the full palette.
     */
    private void updatePowerSegments(int powerLevel) {
        if (null == llPowerIndication) {
            return;
        }
        if (0 == segmentCount) {
            return;
        }
        boolean isFullPower = (100 == powerLevel);
        boolean isLowPower = powerLevel < 30;

        int filledCount = (int) Math.ceil(powerLevel * segmentCount / 100.0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(segmentWidth, AppUtil.dpToPx(18.0F));
        params.setMargins(segmentMargin, 0, segmentMargin, 0);
        for (int i = 0; i < segmentCount; ++i) {
            View view = llPowerIndication.getChildAt(i);
            setSegmentBackground(view, filledCount, i, isLowPower, isFullPower);
        }
    }

    /**
     * Segments before filledCount get a coloured background chosen by their distance from the last
     * filled one; the rest get the empty background.
     */
    private void setSegmentBackground(View view, int filledCount, int i, boolean isLowPower, boolean isFullPower) {
        int resId;
        if (i < filledCount) {
            resId = calculateBackgroundResourceId(filledCount - i, isLowPower, isFullPower);
        } else {
            resId = R.drawable.power_bg;
        }
        Drawable drawable = ColorHelper.getDrawable(getContext(), resId);
        view.setBackground(drawable);
    }

    // the last three filled segments fade out, unless the battery is full
    private int calculateBackgroundResourceId(int remainder, boolean isLowPower, boolean isFullPower) {
        // With 7 filled, indices 4, 5 and 6 pass 3, 2 and 1 and get gradient steps 2, 3 and 4,
        // while indices 0 to 3 use step 1. Low and full cannot both be true, since low means below
        // 30.
        switch (remainder) {
            case 3:
                return isLowPower ? R.drawable.power_low_gradient_bg_2
                        : (isFullPower ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_2);
            case 2:
                return isLowPower ? R.drawable.power_low_gradient_bg_3
                        : (isFullPower ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_3);
            case 1:
                return isLowPower ? R.drawable.power_low_gradient_bg_4
                        : (isFullPower ? R.drawable.power_normal_gradient_bg_1 : R.drawable.power_normal_gradient_bg_4);
            default:
                return isLowPower ? R.drawable.power_low_gradient_bg_1 : R.drawable.power_normal_gradient_bg_1;
        }
    }

    /**
     * Charging takes priority over the low-battery warning. Icons get explicit 18 dp bounds
     * because setCompoundDrawables draws nothing without bounds.
     */
    private void updatePowerText(int powerLevel, boolean isCharging) {
        if (null == tvPowerStatus || null == chargingDrawable) {
            return;
        }
        if (isCharging) {
            tvPowerStatus.setTextColor(colorCharging);
            tvPowerStatus.setCompoundDrawablePadding(AppUtil.dpToPx(8.0F));
            chargingDrawable.setBounds(0, 0, AppUtil.dpToPx(18.0F), AppUtil.dpToPx(18.0F));
            tvPowerStatus.setCompoundDrawables(chargingDrawable, null, null, null);
            tvPowerStatus.setText(getString(R.string.str_glass_charging, String.valueOf(powerLevel)));
        } else if (powerLevel < 30) {
            tvPowerStatus.setTextColor(colorWarning);
            tvPowerStatus.setCompoundDrawablePadding(AppUtil.dpToPx(8.0F));
            warningDrawable.setBounds(0, 0, AppUtil.dpToPx(18.0F), AppUtil.dpToPx(18.0F));
            tvPowerStatus.setCompoundDrawables(warningDrawable, null, null, null);
            tvPowerStatus.setText(getString(R.string.str_glass_power, String.valueOf(powerLevel)));
        } else {
            tvPowerStatus.setTextColor(colorText);
            tvPowerStatus.setCompoundDrawablePadding(0);
            tvPowerStatus.setCompoundDrawables(null, null, null, null);
            tvPowerStatus.setText(getString(R.string.str_glass_power, String.valueOf(powerLevel)));
        }
    }

    @SuppressLint("StringFormatMatches")
    private void updateRecordingState(long duration) {
        // while a video request is pending, only a change between idle and recording is accepted
        if (videoPending) {
            // For example, while pending with a stored duration of 0, a status reporting 0 returns
            // here, leaving the spinner until a start event or a status showing recording arrives.
            if (recordingDuration <= 0 && duration > 0) {
                videoPending = false;
            } else if (recordingDuration > 0 && duration <= 0) {
                videoPending = false;
            } else {
                return;
            }
        }
        recordingDuration = duration;
        // Hides the spinner shown by setTakeVideoRecording once a real state is known.
        circularProgress.setVisibility(View.GONE);
        if (duration <= 0) {
            cancelRecordingTimer();
            btnTakeVideo.setText(R.string.str_take_video);
            // After recording, photo is allowed again only if the last storage check found space.
            if (!storageFull) {
                btnTakePhoto.setEnabled(true);
            } else {
                btnTakePhoto.setEnabled(false);
            }
            refreshControls();
        } else {
            btnTakePhoto.setEnabled(false);
            // The start time is back-dated by the elapsed time the glass reports, so the local
            // ticker continues from that point. For example, duration 65000 gives 65 s, shown as 1
            // and 5 by str_recording.
            recordingStartTime = SystemClock.elapsedRealtime() - duration;
            long recordingTime = duration / 1000;
            String strRecordingTime = getString(R.string.str_recording,
                    recordingTime / 60, recordingTime % 60);
            btnTakeVideo.setText(strRecordingTime);
            refreshControls();
            // Only one ticker is created; later status events just move recordingStartTime, and
            // the running ticker picks that up.
            if (null == recordingTimer) {
                // A 500 ms period keeps the seconds display within half a second of the real time.
                recordingTimer = Observable.interval(500, TimeUnit.MILLISECONDS,
                        AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onRecordingTick);
            }
        }
    }

    /**
     * The threshold is 52,428,800 bytes. The size shown is divided by 1024 three times, e.g.
     * 2,147,483,648 gives 2.0. The video button stays disabled while a photo request's timeout is
     * running.
     */
    private void updateStorageText(float storageSize) {
        // more than 50 MB free
        if (storageSize > 50 * 1024 * 1024) {
            storageFull = false;
            tvStorageStatus.setTextColor(colorTextHint);
            float size = storageSize / 1024 / 1024 / 1024;
            String strStorage = getString(R.string.str_glass_storage, size);
            tvStorageStatus.setText(strStorage);
            btnTakePhoto.setEnabled(true);
            if (!photoPending) {
                btnTakeVideo.setEnabled(true);
            }
        } else {
            storageFull = true;
            tvStorageStatus.setTextColor(colorWarning);
            tvStorageStatus.setText(getText(R.string.str_glass_storage_empty));
            btnTakePhoto.setEnabled(false);
            btnTakeVideo.setEnabled(false);
        }
    }

    /**
     * Returns the video button to its idle label and hides the spinner after a failed request.
     */
    private void setTakeVideoIdle() {
        if (null == btnTakeVideo) {
            return;
        }
        if (null == circularProgress) {
            return;
        }
        videoPending = false;
        btnTakeVideo.setText(R.string.str_take_video);
        circularProgress.setVisibility(View.GONE);
        refreshControls();
    }

    /**
     * Clears the label and shows the spinner while a start request is outstanding. Setting
     * videoPending makes updateRecordingState ignore status values that show no change of state.
     */
    private void setTakeVideoRecording() {
        if (null == btnTakeVideo) {
            return;
        }
        if (null == circularProgress) {
            return;
        }
        videoPending = true;
        btnTakeVideo.setText("");
        circularProgress.setVisibility(View.VISIBLE);
        refreshControls();
    }

    /**
     * The string argument only comes from the dummy item in onBecomeVisible and is not used.
     */
    private void registerRomListener(String rnd) {
        UpdateModule.getInstance().checkVersion(versionCallback);
    }

    /**
     * When connected, asks for fresh status; otherwise it only refreshes the name rows.
     */
    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onBindResult(@Nullable BindResult event) {
        refreshControls();
        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            refreshSystemStatus();
        } else {
            updateGlassInfo();
        }
    }

    private void refreshControls() {
    }

    /**
     * Runs SystemStatusScene on an io thread and drops both its result and any error, so a failed
     * request changes nothing on screen.
     */
    @SuppressLint("CheckResult")
    private void refreshSystemStatus() {
        Observable.fromCallable(new SystemStatusScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(Actions.empty(), Actions.empty());
    }

    /**
     * Posts an event on the app bus and does nothing else locally.
     */
    private void openQuickStart(View view) {
        AppEventBus.getDefault().post(new QuickStartEvent());
    }

    // While media is syncing, the user first confirms stopping it (see onFragmentFinish).
    private void onLiveTargetClick(LiveTarget target, int requestCode) {
        // The dialog's result comes back to onFragmentFinish under the target's request code; an
        // OK there posts RegularCancelSyncEvent and then opens the target.
        if (GlassSdk.getInstance().isSyncing()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setTitle(getString(R.string.str_live_sync_cancel_tips));
            dialog.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
            dialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
            startFragmentForResult(this, requestCode, dialog);
        } else {
            openLiveTarget(target);
        }
    }

    /**
     * QZone needs a QQ login: if QQ is installed, a login request is posted and the QZone page
     * opens only from the success callback; otherwise a toast is shown. YouTube needs Play
     * Services and GET_ACCOUNTS, and a permission request (code 1) continues in
     * onRequestPermissionsResult. Preview opens directly.
     */
    private void openLiveTarget(LiveTarget target) {
        LiveDisplayBaseFragment fragment;
        if (LiveTarget.QZone == target) {
            if (!ShareCore.getQqHelper().isLoggedIn()) {
                if (ShareCore.getQqHelper().isInstalled()) {
                    QqLoginRequest loginRequest =
                            new QqLoginRequest(getActivity(), true, new QqLoginCallback() {
                                @Override
                                public void onLoginSuccess(String id, String token) {
                                    startFragment(GlassFunctionFragment.this, new QZoneLiveFragment());
                                }
                            });
                    AppEventBus.getDefault().post(loginRequest);
                } else {
                    Toast.makeText(getContext(), R.string.str_qq_uninstalled_tips, Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            }
            fragment = new QZoneLiveFragment();
        } else if (LiveTarget.YouTube == target) {
            if (!checkPlayServices()) {
                return;
            }
            int hasPermissions = ContextCompat.checkSelfPermission(
                    AppProperties.getInstance().getContext(),
                    Manifest.permission.GET_ACCOUNTS
            );
            if (hasPermissions != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {
                        Manifest.permission.GET_ACCOUNTS
                }, 1);
                return;
            }
            fragment = new YouTubeLiveFragment();
        } else {
            fragment = new LivePrepareFragment();
        }
        startFragment(GlassFunctionFragment.this, fragment);
    }

    /**
     * Returns false unless Play Services reports SUCCESS; a user-resolvable error shows the
     * library's dialog with request code 2, and any other error shows a toast.
     */
    private boolean checkPlayServices() {
        int statusCode;
        Context context = AppProperties.getInstance().getContext();
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        statusCode = apiAvailability.isGooglePlayServicesAvailable(context);
        if (statusCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(statusCode)) {
                apiAvailability.getErrorDialog(getActivity(), statusCode, 2)
                        .show();
            } else {
                showToast(R.string.str_start_youtube_live_google_service_unavailable);
            }
            return false;
        }
        return true;
    }

    /**
     * Turns a BleException into FALSE so the caller gets a result it can act on.
     */
    private class TakePhotoTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            try {
                FeatureModule.getInstance().takePhoto();
                return Boolean.TRUE;
            } catch (BleException e) {
                Logger.error(TAG, "take photo failed. ", e);
            }
            return Boolean.FALSE;
        }
    }

    private class TakeVideoTask implements Callable<Boolean> {
        @Override
        public Boolean call() {
            try {
                FeatureModule.getInstance().startRecording();
                return Boolean.TRUE;
            } catch (BleException e) {
                Logger.error(TAG, "take video failed. ", e);
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Gets the glass's firmware version on an io thread and passes it to checkRomVersion on the
     * main thread; errors are ignored.
     */
    @SuppressLint("CheckResult")
    private void fetchRomVersion() {
        Observable.fromCallable(new CurrentVersionTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::checkRomVersion, Actions.empty());
    }

    /**
     * Guarded because it runs after an async call when the fragment may be detached. If the glass
     * already reports the version recorded as the last update, the stored new-firmware flag is set
     * to "false" and the badge is refreshed.
     */
    private void checkRomVersion(String currentVersion) {
        if (null == getActivity() || TextUtils.isEmpty(currentVersion)) {
            return;
        }
        String lastRomVersion = DefaultSyncManager.getInstance().getUpdateRomVersion();
        Logger.infoFormat(TAG, "last update version: %s, current version: %s",
                lastRomVersion, currentVersion);
        if (currentVersion.equals(lastRomVersion)) {
            GlassSdk.getSettingsStore().putString("update_has_new_rom",
                    Boolean.toString(false), true);
            updateNewVersionLabel();
        }
    }

    /**
     * Boolean.parseBoolean gives false for null or anything other than "true" ignoring case, so
     * the badge is hidden in those cases.
     */
    private void updateNewVersionLabel() {
        if (null == ivVersionNewLabel) {
            return;
        }
        if (Boolean.parseBoolean(DefaultSyncManager.getInstance().getHasNewRom())) {
            ivVersionNewLabel.setVisibility(View.VISIBLE);
        } else {
            ivVersionNewLabel.setVisibility(View.GONE);
        }
    }

    private void openGlassManage(View view) {
        startFragment(GlassFunctionFragment.this, new GlassManageFragment());
    }

    @OnEvent(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        if (GattSyncManager.State.STATE_CONNECTED == event.newState) {
            refreshControls();
        }
    }

    /**
     * Ignored while a video request is pending, so the two requests do not overlap.
     */
    private void onTakePhotoClick(View view) {
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            showToast(R.string.str_glass_isnot_bonded);
            return;
        }
        if (videoPending) {
            return;
        }
        takePhoto();
    }

    private void onTakeVideoClick(View view) {
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            showToast(R.string.str_glass_isnot_bonded);
            return;
        }
        takeVideo();
    }

    /**
     * The old timeout is cancelled first because startSyncTimeout returns early while one exists,
     * so each tap restarts the full 3 seconds.
     */
    @SuppressLint("CheckResult")
    private void takePhoto() {
        btnTakeVideo.setEnabled(false);
        cancelSyncTimeout();
        startSyncTimeout();
        Observable.fromCallable(new TakePhotoTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onTakePhotoResult);
    }

    /**
     * The spinner is shown before the request is sent, so the button reflects the pending state at
     * once.
     */
    @SuppressLint("CheckResult")
    private void takeVideo() {
        setTakeVideoRecording();
        Observable.fromCallable(new TakeVideoTask())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onTakeVideoResult);
    }

    /**
     * On failure the photo lock is released early, the video button is re-enabled and a sync error
     * is shown.
     */
    private void onTakePhotoResult(Boolean success) {
        if (success) {
        } else {
            if (null == btnTakePhoto) {
                return;
            }
            photoPending = false;
            btnTakeVideo.setEnabled(true);
            showToast(R.string.str_bluetooth_sync_failed_tips);
        }
    }

    /**
     * Reverts only if the spinner is still shown; if an event or status already settled the state,
     * the failure is not reported.
     */
    private void onTakeVideoResult(Boolean success) {
        if (success) {
            return;
        }
        if (null == btnTakeVideo) {
            return;
        }
        if (circularProgress.getVisibility() == View.GONE) {
            return;
        }
        setTakeVideoIdle();
        showToast(R.string.str_bluetooth_sync_failed_tips);
    }

    /**
     * The field still holds the fired subscription afterwards; takePhoto's cancel call clears it
     * before the next timer starts.
     */
    private void onSyncTimeout(Long timeout) {
        photoPending = false;
        if (null == btnTakeVideo) {
            return;
        }
        btnTakeVideo.setEnabled(true);
    }

    /**
     * Requests status only while the sync service is connected, so polling does nothing when
     * unpaired.
     */
    private void onStatusPoll(Long timeout) {
        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            Logger.info(TAG, "request system status");
            refreshSystemStatus();
        }
    }

    /**
     * Shows elapsed seconds since the back-dated start, e.g. 65 s as 1 and 5. Skipped while a
     * request is pending so the spinner's empty label is kept, and skipped when detached because
     * getString needs a context.
     */
    private void onRecordingTick(Long timeout) {
        if (null == getActivity()) {
            return;
        }

        long recordingTime = (SystemClock.elapsedRealtime() - recordingStartTime) / 1000;
        if (!videoPending) {
            String strRecordingTime = getString(R.string.str_recording,
                    recordingTime / 60, recordingTime % 60);
            btnTakeVideo.setText(strRecordingTime);
        }
    }

    // keeps the video button disabled for a while after a photo request
    private void startSyncTimeout() {
        // While a timer exists, no new one is started; photoPending stays true until onSyncTimeout
        // or a failed result clears it.
        if (null != syncTimeout) {
            return;
        }
        photoPending = true;
        syncTimeout = Observable.timer(3, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSyncTimeout);
    }

    /**
     * Unsubscribes only if still active, then nulls the field so startSyncTimeout can run again.
     */
    private void cancelSyncTimeout() {
        if (null != syncTimeout) {
            if (!syncTimeout.isUnsubscribed()) {
                syncTimeout.unsubscribe();
            }
            syncTimeout = null;
        }
    }

    /**
     * The first poll comes 5 s after start; onBecomeVisible has already asked for status once
     * right away.
     */
    private void startStatusPolling() {
        if (null != statusPolling) {
            return;
        }
        statusPolling = Observable.interval(5000L, TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onStatusPoll);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle resultData) {
        // This branch must come before the generic OK branch, or the upgrade request would fall
        // through to the Preview target.
        if (requestCode == R.id.request_code_rtmp_recommend_upgrade_rom && Activity.RESULT_OK == resultCode) {
            startFragment(GlassFunctionFragment.this, new FirmwareUpgradeFragment());
        } else if (resultCode == Activity.RESULT_OK) {
            // Every other OK result posts RegularCancelSyncEvent first, including the
            // no-permission dialog; results other than OK only reach the superclass.
            AppEventBus.getDefault().post(new RegularCancelSyncEvent());
            if (R.id.request_code_qzone_live_cancel_sync == requestCode) {
                openLiveTarget(LiveTarget.QZone);
            } else if (R.id.request_code_youtube_live_cancel_sync == requestCode) {
                openLiveTarget(LiveTarget.YouTube);
            } else if (R.id.request_code_no_permssion == requestCode) {
                // Opens the system app list so the user can grant the account permission there.
                Intent appSettingsIntent = new Intent(
                        Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS
                );
                startActivity(appSettingsIntent);
            } else {
                // Any other request code, including the Preview one, opens the preview live page.
                openLiveTarget(LiveTarget.Preview);
            }
        }
        super.onFragmentFinish(requestCode, resultCode, args, resultData);
    }

    /**
     * Uses the application context from AppProperties instead of the fragment's context.
     */
    private void showToast(@StringRes int resid) {
        Toast.makeText(
                AppProperties.getInstance().getContext(),
                resid,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Handles only request code 1 from openLiveTarget, looking for a granted GET_ACCOUNTS entry.
     * If none is found, including when the arrays are empty, a dialog is shown whose OK leads to
     * the settings page through onFragmentFinish.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (1 == requestCode) {
            int i;
            String firstAllowedPermission = null;

            for (i = 0; i < permissions.length; i++) {
                if (TextUtils.equals(permissions[i], Manifest.permission.GET_ACCOUNTS)
                        && (grantResults[i] == PackageManager.PERMISSION_GRANTED)) {
                    firstAllowedPermission = permissions[i];
                    break;
                }
            }

            if (TextUtils.isEmpty(firstAllowedPermission)) {
                ConfirmDialogFragment alertDialogFragment = new ConfirmDialogFragment();
                alertDialogFragment.setMessage(
                        getString(R.string.str_youtube_live_no_accounts_access_permission));
                alertDialogFragment.setPositiveButton(
                        getString(R.string.str_ok), R.style.first_choice_no_shadow);
                startFragmentForResult(GlassFunctionFragment.this,
                        R.id.request_code_no_permssion, alertDialogFragment);
                return;
            } else {
                openLiveTarget(LiveTarget.YouTube);
            }

            return;
        }
    }

    /**
     * Live destinations chosen from the page; Preview is also the fallback for unknown request
     * codes.
     */
    private enum LiveTarget {
        Preview,
        QZone,
        YouTube,
    }
}
