/*
 * Shows the gallery of media already imported from the glass device, with tabs that filter by
 * media type, and runs the import of new media through an import-tips panel with a progress ring.
 * A media-count event shows the tips, and the import button calls startSyncInMode, which either
 * connects through the glass hotspot (the GlassApConnectFragment child reports back through
 * onWifiEnabled, onApReady and onStartTransfer) or opens the mobile-hotspot page, whose result
 * arrives in onFragmentFinish. The file list then comes back through onFileListReady and starts
 * beginImportingFiles, and progress and per-item changes drive updateFileState until
 * onSyncFinished or one of the failure paths hands over to dismissImportTips. Nearly every step
 * reads and writes the shared stateMachine and the mediaList snapshot, and SDK callbacks post
 * their view work to mainHandler. Views must exist (onCreateView) and child fragments must be
 * found (onStart) before these callbacks touch them.
 */
package app.hotspot;

import app.connect.GlassApConnectFragment;
import app.connect.MobileApConnectFragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevio.glass.R;
import com.zenvevio.glass.common.events.media.WifiApConnectFragVisibilityRequest;
import com.zenvevio.glass.gallery.ui.FragmentListener;
import com.zenvevio.glass.gallery.ui.ThumbPreviewFragment;
import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.sync.FileListScene;
import com.zenvevio.glass.sdk.sync.MediaFileSyncManager;
import com.zenvevio.glass.uibase.widget.StaticCircleProgressBar;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.glass.core.GlassSdk;
import app.gallery.cache.AppContext;
import app.gallery.cache.ThreadManager;
import app.common.AppProperties;
import app.common.WifiUtil;
import app.util.MiscUtils;
import app.util.StorageUtils;
import app.device.GattSyncManager;
import app.eventbus.AppEventBus;
import app.eventbus.EventSubscriber;
import app.holder.BooleanHolder;
import glass.GlassUtils;
import glass.HotspotMode;
import glass.storage.EntityCache;
import glass.storage.GlassMediaItem;
import glass.control.GetMediaCountScene;
import query.GalleryQueryInfo;
import media.FileListResult;
import request.RequestBus;
import log.Logger;
import events.GattStateEvent;
import events.GlassConnectionInfo;
import events.MediaCountEvent;
import events.ResetMediaEvent;
import sync.RegularCancelSyncEvent;
import sync.StartSyncEvent;
import sync.SyncFinishedEvent;
import editor.EditorEnableEvent;
import editor.EditorStatusEvent;
import dialog.ConfirmDialogFragment;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 相册页面，负责同步，并显示已经同步过的所有媒体
 */
public final class GalleryPageFragment extends BasePageFragment implements FragmentListener,
        FileListScene.FileListCallback, EntityCache.ChangeListener, GlassApConnectFragment.ApConnectListener {
    private static final String LOG_TAG = "GalleryPageFragment";
    /**
     * Delay in milliseconds before result tips hide themselves; scheduleTipsDismiss uses it, so a
     * non-forced dismiss leaves the tips on screen for 5 seconds.
     */
    private static final long TRANSITION_MILLIS = 5000;

    /**
     * Root of the inflated page layout; initViews looks up every child view from it, so it must be
     * set before initViews runs.
     */
    private ViewGroup rootView;
    /**
     * Holds the multi-choice and cancel controls; it is hidden while a sync is being prepared and
     * shown again when tips are dismissed or a sync is interrupted.
     */
    private FrameLayout multiChoiceContainer;
    private TabLayout tabLayout;
    /* 多选按钮 */
    private ImageView multiChoiceIcon;
    /* 微视后期入口 */
    private TextView editorEntryText;
    /* 取消按钮 */
    private TextView cancelText;
    /**
     * Child thumbnail grid; onStart finds it by container id or creates it, so it is null before
     * the first onStart and several callers check for that.
     */
    private ThumbPreviewFragment galleryFragment;
    /**
     * Child that connects to the glass hotspot and reports back through the ApConnectListener
     * callbacks below; like the gallery child, it is resolved in onStart.
     */
    private GlassApConnectFragment glassApConnectFragment;
    /**
     * Set in onAttach when the parent is a MainFragment; onFragmentShown and onFragmentHidden
     * forward to it and change the header buttons only when it is set.
     */
    private FragmentListener parentCallback;
    /* 同步提示图 */
    private View importTipsView;
    /* 导入图片提示图标 */
    private ImageView remindIcon;
    /* 导入图片主提示 */
    private TextView mainTipsText;
    /* 导入图片辅助提示 */
    private TextView subTipsText;
    /* 导入图片提示按钮 */
    private TextView operationButton;
    /* 同步图片数量提示 */
    private TextView syncCountText;
    /* 循环进度条 */
    private StaticCircleProgressBar circularProgress;
    /**
     * Shared sync state that nearly every callback checks before acting; this class moves it
     * between DEFAULT, UNDER_PREPARE, UNDER_SYNC, BEING_FINISH, UNDER_SWITCH and UNDER_INTERRUPT.
     */
    private SyncStateProperty stateMachine;
    /**
     * Main-looper handler; callbacks from the sync manager and media storage post their view
     * updates through it so views are touched on the UI thread.
     */
    private Handler mainHandler;
    /* 导入提示自动消失的计时器 */
    private Subscription timerSubscription = null;
    /**
     * Obtained from the application context in onCreateView; dismissImportTips uses it to read the
     * currently connected SSID.
     */
    private WifiManager wifiManager;
    /**
     * Snapshot of the unsynced items taken when an import starts or is restored; success counts
     * are its size minus the items still unsynced, and updateFileState matches incoming items
     * against it by id.
     */
    private List<GlassMediaItem> mediaList;
    /**
     * Current gallery filter; the tab listener changes its mediaType and reapplies it to the
     * gallery child, and initQueryInfo builds it and stores it on the task executor.
     */
    private GalleryQueryInfo queryInfo;
    /**
     * True from onStop until the next onStart; onFileListReady drops any file list that arrives in
     * that window.
     */
    private boolean paused = false;
    /**
     * Set when the mobile-hotspot page is opened; onSyncFinished and onSyncInterrupted read it to
     * turn a failure into the switching tips, then clear it so that happens once.
     */
    private boolean waitingForWifiApConnect;
    /**
     * Set to the current time when a transfer starts and reset to 0 in dismissImportTips.
     */
    private long syncStartTime;
    /**
     * Tab titles in tab order; position 0 is all media, 1 pictures and 2 videos, which matches the
     * mapping in the tab listener.
     */
    private int[] tabTitleResIds = new int[] {
            R.string.str_all_medias,
            R.string.str_media_type_picture,
            R.string.str_media_type_video
    };

    /**
     * Turns tab selection into a media-type filter and keeps the custom tab views styled to match
     * the selection.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // The style changes even when the filter below stays the same.
            updateTabStyle(tab, true);

            // 1: 图片, 2: 视频, 3: 全部
            int viewMode = queryInfo.mediaType;
            // Defaults to 3 (all), which covers position 0 and any other position; for example
            // position 2 maps to 2 (video) and position 1 to 1 (picture).
            int modeFromTab = 3;
            switch (tab.getPosition()) {
            case 1:
                modeFromTab = 1;
                break;
            case 2:
                modeFromTab = 2;
                break;
            }

            // The gallery is queried again only when the type really changes, and select mode is
            // left through switchContentPanel(false), which does nothing while a sync runs.
            if (modeFromTab != viewMode) {
                queryInfo.mediaType = modeFromTab;
                galleryFragment.applyQueryInfo(queryInfo);
                switchContentPanel(false);
            }

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // The tab losing selection goes back to the small, unbolded style without an
            // indicator.
            updateTabStyle(tab, false);
        }
    };

    /**
     * Progress listener that onStart adds and onStop removes; it is kept in a field so the same
     * instance is removed that was added.
     */
    private MediaFileSyncManager.ProgressListener syncCallback;

    /**
     * Both header buttons are fixed listeners that switch select mode on or off through
     * switchContentPanel.
     */
    private View.OnClickListener multiChoiceClickListener = view -> onMultiChoiceClick(view);
    private View.OnClickListener cancelClickListener = view -> onCancelClick(view);

    /**
     * 初始化
     */
    public GalleryPageFragment() {
        super();
        // The progress lambda is built once here, so the object registered with the sync manager
        // stays the same for its whole life.
        syncCallback = (mediaItem, ratio) -> onSyncProgress(mediaItem, ratio);
        stateMachine = new SyncStateProperty();
        // Bound to the main looper, so posted work runs on the UI thread whichever thread posts
        // it.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onBecomeInvisible() {
        // When the page goes out of view, select mode is left, unless the gallery's delete dialog
        // is showing, in which case the selection stays.
        super.onBecomeInvisible();

        if (galleryFragment != null && !galleryFragment.isDeleteDialogShowing()) {
            switchContentPanel(false);
        }
    }

    /**
     * 开始导入图片
     */
    private void beginImportingFiles() {
        // This snapshot fixes the total for the count text and the result; when it is empty
        // nothing changes and the state does not become UNDER_SYNC.
        mediaList = GlassSdk.getMediaStorage().getUnsyncedItems();
        if (mediaList.size() > 0) {
            // The state is set first because the progress and item-change callbacks ignore
            // everything until the state is UNDER_SYNC.
            stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_SYNC);
            // Auto-loading stays off for the whole sync and is turned back on in dismissImportTips
            // or onSyncInterrupted.
            galleryFragment.setAutoLoad(false);
            syncCountText.setVisibility(View.VISIBLE);
            circularProgress.setVisibility(View.VISIBLE);
            operationButton.setVisibility(View.GONE);
            circularProgress.setProgress(0);
            // The count text shows the 1-based position of the item in transfer; it starts at "1"
            // and updateFileState advances it.
            syncCountText.setText("1");

            // The sub tips are replaced by the clickable switch-mode text while the import runs.
            showMethodSwitchTips();
            mainTipsText.setText(getString(R.string.str_medias_count_need_import, mediaList.size()));
            AppEventBus.getDefault().post(new StartSyncEvent());

            // Resumes the sync manager; the finish, cancel, failure and interrupt paths all pause
            // it again.
            GlassSdk.getSyncManager().resume();
        }
    }

    /**
     * 同步回调
     *
     * @param mediaItem
     * @param ratio
     */
    private void onSyncProgress(GlassMediaItem mediaItem, float ratio) {
        // Progress that arrives while preparing, after a finish or after a failure is ignored.
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            return;
        }
        // This may run off the main thread and only reads visibility; the progress write itself is
        // posted to the main thread.
        if (circularProgress != null && circularProgress.getVisibility() == View.VISIBLE) {
            mainHandler.post(() -> updateProgressBar(ratio));
        }
    }

    /**
     * 获取到文件列表后, 显示同步提示图
     * 如果文件列表为空或者全部重复时, 则取消该次同步
     *
     * @param mediaItems List
     * @param errorCode  int
     */
    @Override
    public void onFileListReady(List<GlassMediaItem> mediaItems, int errorCode) {
        // A list that arrives after onStop is dropped, and the tips stay as they were.
        if (paused) {
            return;
        }
        // An empty or null list ends the attempt: errorCode 0 is logged as a failed fetch and any
        // other code as all files being duplicates, and both show the failure tips on the main
        // thread.
        if (mediaItems == null || mediaItems.size() == 0) {
            if (errorCode == 0) {
                Logger.infoFormat(LOG_TAG, "get file list by %s failed",
                        GlassSdk.getSyncManager().getConnectMode());
            } else {
                Logger.info(LOG_TAG, "all file is repetitive, cancel sync");
            }
            showFileFilterFailureAsync(errorCode);
        } else {
            // The first non-empty list starts the import on the main thread; a list that arrives
            // while already UNDER_SYNC does not restart it.
            if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
                Logger.infoFormat(LOG_TAG, "get file list by %s success",
                        GlassSdk.getSyncManager().getConnectMode());
                showSyncedAsync();
            }
        }
    }

    private void onMultiChoiceClick(View view) {
        switchContentPanel(true);
    }

    private void onCancelClick(View view) {
        switchContentPanel(false);
    }

    /**
     * 取消计时器
     */
    private void cancelTipsTimer() {
        // Can be called any number of times; with no pending timer it does nothing.
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
            timerSubscription = null;
        }
    }

    /**
     * 取消同步
     */
    private void cancelSyncImmediately() {
        // When no sync is running this does nothing, so repeated cancel events are harmless.
        if (!stateMachine.isSyncing()) {
            return;
        }

        // The reset runs on the main thread because it changes views.
        Logger.info(LOG_TAG, "sync cancel immediately");
        // Cancelling runs on the main thread (it resets views), and only while a sync is in progress.
        mainHandler.post(() -> cancelSyncInBackground());
    }

    /**
     * 取消同步后，重置提示和连接状态
     */
    private void cancelSyncInBackground() {
        // The gallery's unused media are cleared and the sync manager paused only when a transfer
        // was under way; in the other states only the tips and the connection are reset.
        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)
                && galleryFragment != null) {
            galleryFragment.clearUnusedMedias();
            GlassSdk.getSyncManager().pause();
        }
        // A forced dismiss puts the state back to DEFAULT at once and hides the tips without a
        // timer.
        dismissImportTips(true);
        glassApConnectFragment.reset();
    }

    /**
     * 图片同步回调
     *
     * @param mediaItem
     */
    private void updateFileState(GlassMediaItem mediaItem) {
        // With an empty snapshot there is nothing to match or finish.
        if (mediaList.isEmpty()) {
            return;
        }
        // The index counts every snapshot entry, nulls included, so it is the position in the
        // snapshot and not the number of matches.
        int index = -1;
        for (GlassMediaItem item : mediaList) {
            index++;
            // The new load state is copied into the snapshot item, so the last-item check below
            // sees fresh states.
            if (item != null && item.getId() == mediaItem.getId()) {
                int mediaFileState = mediaItem.getLoadState();
                item.setLoadState(mediaFileState);
                // Load state 1 restarts the ring and shows the 1-based position; for example, the
                // third snapshot item reaching state 1 shows "3".
                if (mediaFileState == 1) {
                    circularProgress.setProgress(0);
                    syncCountText.setText(String.valueOf(index + 1));
                }
            }
        }
        // A finish is scheduled only when the last snapshot item reaches load state 2 or 3,
        // whatever the states of the earlier items.
        GlassMediaItem lastItem = mediaList.get(mediaList.size() - 1);
        int state = lastItem.getLoadState();
        if (state == 2 || state == 3) {
            scheduleSyncFinish();
        }
    }

    /**
     * 停止TcpChannel，并交由{@link ThreadManager}处理同步完成
     */
    private void scheduleSyncFinish() {
        // The UNDER_SYNC guard makes a second call a no-op once onSyncFinished has moved the state
        // to BEING_FINISH.
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            return;
        }
        // The TCP channel stops before the result is worked out and shown on the main thread.
        stopTcpChannel();
        // The TCP channel stops first, and the result is worked out and shown later on the main
        // thread.
        mainHandler.post(() -> onSyncFinished());
    }

    /**
     * 图片同步完成处理回调
     */
    private void onSyncFinished() {
        Logger.info(LOG_TAG, "deal with sync finished");
        // The count is the snapshot size minus the items still unsynced, for example 10 - 3 = 7;
        // full success means no unsynced items remain.
        int count = getSuccessCount();
        boolean syncSucceed = isAllSyncSuccess();
        Logger.infoFormat(LOG_TAG, "syncSuccessCount: %d, isAllSyncSuccess: %b", count, syncSucceed);

        if (galleryFragment != null) {
            GlassSdk.getSyncManager().pause();
            galleryFragment.clearUnusedMedias();
        }

        // When the mobile-hotspot page is open, the failed sync was over the glass hotspot and
        // phone Wi-Fi is off, the switching tips are shown instead of a result, and the flag is
        // cleared.
        if (waitingForWifiApConnect && isWifiApConnectFragShown()
                && !syncSucceed && GlassSdk.getSyncManager()
                .getConnectMode() == HotspotMode.MODE_GLASS_HOTSPOT
                && !WifiUtil.isWifiEnabled(getContext())) {
            Logger.info(LOG_TAG, "WifiApConnectFragment is show, transform to switch state");
            waitingForWifiApConnect = false;
            showSwitchingModeAsync();
        } else {
            // SyncFinishedEvent is posted only when every item synced; partial results still show
            // the summary below.
            if (syncSucceed) {
                AppEventBus.getDefault().post(new SyncFinishedEvent());
            }
            stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_BEING_FINISH);
            circularProgress.setVisibility(View.GONE);
            syncCountText.setVisibility(View.GONE);
            subTipsText.setVisibility(View.GONE);
            operationButton.setVisibility(View.VISIBLE);
            syncCountText.setText("");

            // Zero imported items show the error icon, the failed text and a confirm button;
            // otherwise the completion text shows the count, for example 7.
            if (count == 0) {
                remindIcon.setImageResource(R.drawable.tips_new_meids_error);
                mainTipsText.setText(R.string.str_sync_failed_tips);
                operationButton.setText(R.string.str_operate_confirm);
            } else {
                remindIcon.setImageResource(R.drawable.tips_new_medias);
                mainTipsText.setText(getString(R.string.str_medias_import_complete, count));
                operationButton.setText(R.string.str_complete);
            }
            operationButton.setOnClickListener(view -> onSyncDoneClick(view));
            // A non-forced dismiss starts the 5 second timer, so the result stays visible until
            // then or until the button closes it.
            dismissImportTips(false);
        }
    }

    private void showSwitchingModeTips() {
        // No dismiss timer is started here, so the switching tips stay until another transition
        // replaces them.
        stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_SWITCH);
        circularProgress.setVisibility(View.GONE);
        syncCountText.setVisibility(View.GONE);
        subTipsText.setVisibility(View.GONE);
        operationButton.setVisibility(View.GONE);
        remindIcon.setImageResource(R.drawable.tips_new_medias);
        mainTipsText.setText(R.string.str_under_switch_mode);
    }

    private void showSwitchingModeAsync() {
        // Runs showSwitchingModeTips on the main thread, for callers that may not be on it.
        mainHandler
                .post(() -> showSwitchingModeTips());
    }

    private void showFileFilterFailureAsync(int errorCode) {
        // Runs showFileFilterFailure on the main thread, because onFileListReady can arrive on
        // another thread.
        mainHandler
                .post(() -> showFileFilterFailure(errorCode));
    }

    private void showSyncedAsync() {
        // Posts beginImportingFiles to the main thread, so the import starts there after a file
        // list arrives.
        mainHandler
                .post(() -> beginImportingFiles());
    }

    /**
     * 同步完成，显示同步结果
     *
     * @param v
     */
    private void onSyncDoneClick(View v) {
        // The result button closes the tips at once and cancels the pending 5 second timer.
        dismissImportTips(true);
    }

    /**
     * 图片同步失败，显示失败提示
     */
    private void showSyncFailure() {
        // The same UNDER_SYNC cleanup as a cancel: the gallery's unused media are cleared and the
        // sync manager is paused.
        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)
                && galleryFragment != null) {
            galleryFragment.clearUnusedMedias();
            GlassSdk.getSyncManager().pause();
        }

        String tips;
        // A lost service connection gets the Bluetooth-disconnect text; any other failure gets the
        // generic sync-failed text.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            tips = getString(R.string.str_bluetooth_disconnect_tips);
        } else {
            tips = getString(R.string.str_sync_failed_tips);
        }

        remindIcon.setImageResource(R.drawable.tips_new_meids_error);
        mainTipsText.setText(tips);
        circularProgress.setVisibility(View.GONE);
        syncCountText.setVisibility(View.GONE);
        operationButton.setText(R.string.str_operate_confirm);
        operationButton.setVisibility(View.VISIBLE);
        operationButton.setOnClickListener(view -> onFailureConfirmClick(view));
        // The failure tips stay up to 5 seconds unless the confirm button closes them sooner.
        dismissImportTips(false);
    }

    /**
     * 点击重试, 按当前同步方式重新开始同步
     *
     * @param v
     */
    private void onRetryClick(View v) {
        // Retry keeps the connect mode stored on the sync manager and starts over from the prepare
        // state.
        startSyncInCurrentMode();
    }

    /**
     * 点击立即导入, 按当前同步方式开始同步
     *
     * @param v
     */
    private void onRetryImportClick(View v) {
        // Starts the import shown in the new-media tips, using the mode stored on the sync
        // manager.
        startSyncInCurrentMode();
    }

    /**
     * 用户点击确认,关闭同步提示
     *
     * @param v
     */
    private void onFailureConfirmClick(View v) {
        // Confirming a failure closes the tips at once and resets the state.
        dismissImportTips(true);
    }

    /**
     * 点击确认，关闭提示
     *
     * @param view
     */
    private void onFilterConfirmClick(View view) {
        // Confirming a file-list failure closes the tips at once.
        dismissImportTips(true);
    }

    /**
     * 连接的wifi发生改变时，此处接收回调
     *
     * @param wifiSsid 新的ssid
     */
    @Override
    public void onSsidChanged(String wifiSsid) {
        // An SSID change matters only during a transfer; in the other states it is ignored.
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            return;
        }
        Logger.infoFormat(LOG_TAG, "wifi changed, sync interrupt. new ssid is %s", wifiSsid);
        // The interrupt is handled before the dialog opens, so the tips already show the partial
        // result behind it.
        onSyncInterrupted();
        showWifiChangedDialog();
    }

    /**
     * 显示wifi发生改变的对话框
     */
    private void showWifiChangedDialog() {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setMessage(getString(R.string.str_sync_wifi_changed));
        dialogFragment.setPositiveButton(getString(R.string.str_operate_confirm),
                R.style.first_choice_no_shadow);
        // The dialog is opened for a result with its own request code, and onFragmentFinish has no
        // branch of its own for that code.
        startFragmentForResult(this, R.id.request_code_wifi_changed_confirm, dialogFragment);
    }

    /**
     * 图片同步中断处理，可能是wifi选择界面展示过程中同步失败，也可能是wifi连接状态下同步过程中失败
     */
    private void onSyncInterrupted() {
        // Does nothing unless a sync is running.
        if (!stateMachine.isSyncing()) {
            return;
        }

        Logger.info(LOG_TAG, "deal with sync interrupt");

        // The count is taken before the cleanup below changes the gallery or the sync manager.
        int count = getSuccessCount();

        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            GlassSdk.getSyncManager().pause();
            galleryFragment.clearUnusedMedias();
        }

        // The same exception as in onSyncFinished: with the mobile-hotspot page open, glass
        // hotspot mode and Wi-Fi off, the switching tips are shown instead of the interrupt tips;
        // here sync success is not checked.
        if (waitingForWifiApConnect && isWifiApConnectFragShown() && GlassSdk.getSyncManager()
                .getConnectMode() == HotspotMode.MODE_GLASS_HOTSPOT && !WifiUtil.isWifiEnabled(
                getContext())) {
            Logger.info(LOG_TAG, "WifiApConnectFragment is show, transform to switch state");
            waitingForWifiApConnect = false;
            showSwitchingModeAsync();
        } else {
            // The screen may sleep again and the gallery reloads, because no transfer is running
            // any more.
            setKeepScreenOn(false);
            galleryFragment.setAutoLoad(true);

            stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_INTERRUPT);
            multiChoiceContainer.setVisibility(View.VISIBLE);
            remindIcon.setImageResource(R.drawable.tips_new_meids_error);
            // The main text depends on whether the service link to the glass is still up.
            if (!DefaultSyncManager.getInstance().isServiceConnected()) {
                mainTipsText.setText(getString(R.string.str_sync_disconnect_tips));
            } else {
                mainTipsText.setText(getString(R.string.str_sync_interrupt_tips));
            }
            subTipsText.setVisibility(View.VISIBLE);
            // The sub tips report how many items arrived before the interrupt, for example 7.
            subTipsText.setText(getString(R.string.str_medias_import_already, count));
            circularProgress.setVisibility(View.GONE);
            syncCountText.setVisibility(View.GONE);

            // With the service still connected, a retry is offered: TCP and network listening stop
            // and the state returns to DEFAULT, while the tips stay visible with no timer until
            // the user retries.
            if (DefaultSyncManager.getInstance().isServiceConnected()) {
                stopTcpChannel();
                stateMachine.resetSyncState();
                glassApConnectFragment.stopNetworkListening();
                operationButton.setVisibility(View.VISIBLE);
                operationButton.setText(getString(R.string.str_retry));
                operationButton.setOnClickListener(view -> onRetryClick(view));
            } else {
                // Without a service connection no retry is offered, and the tips hide after the 5
                // second timer.
                operationButton.setVisibility(View.GONE);
                dismissImportTips(false);
            }
        }
    }

    private void forceCancelSync() {
        // Failures reported from any thread are shown through showSyncFailure on the main thread.
        Logger.info(LOG_TAG, "force cancel sync");
        // The failure tips are shown from the main thread.
        mainHandler.post(() -> showSyncFailure());
    }

    /**
     * 同步Fragment被显示时，继续同步
     */
    private void resumeSync() {
        // A non-empty unsynced list with any item at load state 1 means the transfer is still
        // running; otherwise, including an empty list, a finish is scheduled.
        List<GlassMediaItem> items = GlassSdk.getMediaStorage().getUnsyncedItems();
        if (items.size() > 0) {
            boolean isSyncCompleted = true;
            for (GlassMediaItem item : items) {
                if (item.getLoadState() == 1) {
                    isSyncCompleted = false;
                    break;
                }
            }
            Logger.debugFormat(LOG_TAG, "isSyncCompleted: %b", isSyncCompleted);
            if (isSyncCompleted) {
                scheduleSyncFinish();
            } else {
                setKeepScreenOn(true);
                // The count text is restored from getSyncedCount, because the views may have
                // missed updates while the page was hidden.
                syncCountText.setText(String.valueOf(getSyncedCount()));
                if (galleryFragment != null) {
                    // The gallery reloads its media so items that arrived while the page was
                    // hidden appear.
                    galleryFragment.fetchMedia(null);
                }
            }
        } else {
            scheduleSyncFinish();
        }
    }

    /**
     * Timer超时，消除提示
     *
     * @param tick Long
     */
    private void onImportTipsTimeout(Long tick) {
        // A tick that fires after the state is already DEFAULT, for example after a forced dismiss
        // or a retry reset, changes nothing.
        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_DEFAULT)) {
            return;
        }

        stateMachine.resetSyncState();
        importTipsView.setVisibility(View.GONE);
        setKeepScreenOn(false);
    }

    /**
     * 开始5秒计时，超时后消除提示
     */
    private void scheduleTipsDismiss() {
        // TRANSITION_MILLIS is 5000 ms, so the tips hide after 5 s on the main thread. The
        // subscription is kept so cancelTipsTimer can stop it; an earlier one is stopped first.
        cancelTipsTimer();
        // An earlier timer is cancelled first, so only one is ever pending; Observable.timer emits
        // one tick after TRANSITION_MILLIS on the main thread, and the handle is kept so
        // cancelTipsTimer can stop it.
        timerSubscription = Observable.timer(TRANSITION_MILLIS, TimeUnit.MILLISECONDS,
                AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(revision -> onImportTipsTimeout(revision));
    }

    /**
     * 取消同步， 重置同步状态
     *
     * @param force boolean
     */
    private void dismissImportTips(boolean force) {
        Logger.infoFormat(LOG_TAG, "dismissImportMediaTips (%s)", force);

        // Forced: hide now and reset the state. Not forced: leave the tips visible and let the
        // timer hide them.
        if (force) {
            cancelTipsTimer();
            stateMachine.resetSyncState();
            importTipsView.setVisibility(View.GONE);
            setKeepScreenOn(false);
        } else {
            scheduleTipsDismiss();
        }

        // Both paths turn gallery auto-loading back on and show the multi-choice controls again.
        galleryFragment.setAutoLoad(true);
        multiChoiceContainer.setVisibility(View.VISIBLE);

        // The device id holds the glass hotspot SSID stored by onStartTransfer; when the phone is
        // still on that network it is forgotten and the stored id cleared.
        String connectedWifiSsid = GlassSdk.getSyncManager().getDeviceId();
        if (wifiManager != null && !TextUtils.isEmpty(connectedWifiSsid) &&
                connectedWifiSsid.equals(WifiUtil.getConnectedWifiSsid(wifiManager))) {
            WifiAssignManager.forgetOpenHotspot(connectedWifiSsid);
            GlassSdk.getSyncManager().setDeviceId("");
        }

        // The transfer channel, any pending Wi-Fi assignment and the glass network listening are
        // all stopped, whichever way the tips close.
        stopTcpChannel();
        WifiAssignManager.requestCancel();
        glassApConnectFragment.stopNetworkListening();
        syncStartTime = 0;
    }

    // 展示切换同步方式的提示信息
    private void showMethodSwitchTips() {
        // Before initViews the view is null, and the tips are skipped.
        if (subTipsText == null) {
            return;
        }

        subTipsText.setVisibility(View.VISIBLE);

        String tipsString = getString(R.string.str_import_method_switch_tips);
        SpannableStringBuilder tips = new SpannableStringBuilder(tipsString);
        // The clickable part runs from after the last space to the end; with no space, lastIndexOf
        // gives -1, start becomes 0 and the whole text is clickable.
        int start = tipsString.lastIndexOf(' ') + 1;
        int end = tipsString.length();
        tips.setSpan(new SwitchModeSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for taps on a ClickableSpan to reach onClick.
        subTipsText.setMovementMethod(LinkMovementMethod.getInstance());
        subTipsText.setText(tips);
    }

    /**
     * 图片同步方式switch span
     */
    private class SwitchModeSpan extends ClickableSpan {
        /**
         * 切换同步方式
         */
        @Override
        public void onClick(@NonNull View widget) {
            // The switch link works only while a transfer is under way.
            if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
                return;
            }
            // Leaving the mobile hotspot asks for confirmation first, and onFragmentFinish then
            // calls requestSwitchSyncMode; leaving the glass hotspot switches at once.
            if (GlassSdk.getSyncManager().getConnectMode() == HotspotMode.MODE_MOBILE_HOTSPOT) {
                showSwitchSyncModeDialog();
            } else {
                requestSwitchSyncMode();
            }
        }

        /**
         * 设置文字颜色
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // The link is drawn in the app color.
            ds.setColor(AppProperties.getInstance().getColor(R.color.app_color));
        }
    }

    /**
     * 改变状态：提示有新图片需要同步
     *
     * @param count int
     */
    private void showNewMediaTips(int count) {
        //当前选择模式下，不显示导入提示图
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_DEFAULT)
                || galleryFragment.isSelectMode()) {
            // New-media tips appear only in DEFAULT and outside select mode, so they never cover a
            // running sync or a selection.
            return;
        }
        String bondDeviceName = DefaultSyncManager.getInstance().getBondDeviceName();
        syncCountText.setVisibility(View.GONE);
        circularProgress.setVisibility(View.GONE);

        // Without external storage, the error tips are shown with no button, so no import can
        // start.
        if (!StorageUtils.isExternalStorageAvailable()) {
            remindIcon.setImageResource(R.drawable.tips_new_meids_error);
            mainTipsText.setText(R.string.str_mobile_storage_empty_tips);
            operationButton.setVisibility(View.GONE);
            subTipsText.setVisibility(View.GONE);
        } else {
            remindIcon.setImageResource(R.drawable.tips_new_medias);
            mainTipsText.setText(getString(R.string.str_medias_need_import, bondDeviceName));
            // The connection info is used as a request: it is posted on the bus and its fields are
            // read right after posting.
            GlassConnectionInfo info = new GlassConnectionInfo();
            AppEventBus.getDefault().post(info);
            // The current-network line is shown only when both the IP address and the SSID are
            // non-empty.
            if (TextUtils.isEmpty(info.ipAddress) || TextUtils.isEmpty(info.ssid)) {
                subTipsText.setVisibility(View.GONE);
            } else {
                subTipsText.setVisibility(View.VISIBLE);
                subTipsText.setText(getString(R.string.str_current_network_tips, info.ssid));
            }
            operationButton.setVisibility(View.VISIBLE);
            operationButton.setText(R.string.str_import_immediately);
            operationButton.setOnClickListener(view -> onRetryImportClick(view));
        }
        // The panel becomes visible only for a positive count.
        importTipsView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 按当前同步方式开始同步
     */
    private void startSyncInCurrentMode() {
        // Retry and import keep whatever mode the sync manager last stored.
        HotspotMode mode = GlassSdk.getSyncManager().getConnectMode();
        startSyncInMode(mode);
    }

    /**
     * 开始同步，启动TcpChannel，注册同步回调
     *
     * @param ip ip地址
     */
    private void startMobileHotspotSync(String ssid, String ip, int port) {
        // A detached fragment cannot change the window or show tips.
        if (getActivity() == null) {
            return;
        }
        // An empty IP address starts nothing and leaves the state as it is.
        if (!MiscUtils.isEmptyString(ip)) {
            Logger.info(LOG_TAG, "start sync by mobile hotspot");
            setKeepScreenOn(true);
            syncStartTime = System.currentTimeMillis();
            galleryFragment.setAutoLoad(false);
            multiChoiceContainer.setVisibility(View.GONE);
            // The state stays UNDER_PREPARE until onFileListReady starts the import; startSync
            // registers this fragment for the file list before the TCP channel opens.
            stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE);
            importTipsView.setVisibility(View.VISIBLE);
            operationButton.setVisibility(View.GONE);
            subTipsText.setVisibility(View.VISIBLE);
            mainTipsText.setText(R.string.str_import_prepare);
            subTipsText.setText(getString(R.string.str_current_network_tips, ssid));
            remindIcon.setImageResource(R.drawable.tips_new_medias);
            GlassSdk.getSyncManager().startSync(this);
            startTcpChannel(ip, port);

        }
    }

    /**
     * 模式切换时，重置同步的状态，为继续同步做准备
     */
    private void requestSwitchSyncMode() {
        // While preparing, the mode is just toggled; while syncing, the running transfer is wound
        // down first; in other states nothing happens.
        Logger.infoFormat(LOG_TAG, "request switch sync mode, current state is %s",
                stateMachine.getSyncState());
        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE)) {
            HotspotMode nextMode = HotspotMode.MODE_GLASS_HOTSPOT;
            HotspotMode originMode = GlassSdk.getSyncManager().getConnectMode();
            // The next mode is the opposite one: glass hotspot becomes mobile hotspot, and any
            // other mode becomes glass hotspot.
            if (originMode == HotspotMode.MODE_GLASS_HOTSPOT) {
                nextMode = HotspotMode.MODE_MOBILE_HOTSPOT;
            }
            startSyncInMode(nextMode);
        } else if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)
                && galleryFragment != null) {
            HotspotMode originMode = GlassSdk.getSyncManager().getConnectMode();

            // From the glass hotspot, the mobile-hotspot page opens while the state stays
            // UNDER_SYNC, and its result goes to onMobileHotspotConnected.
            if (originMode == HotspotMode.MODE_GLASS_HOTSPOT) {
                stopTcpChannel();
                glassApConnectFragment.stopNetworkListening();
                showMobileApConnectFragment();
            } else {
                // From the mobile hotspot, the transfer is paused and cleaned up and then started
                // again over the glass hotspot.
                stopTcpChannel();
                GlassSdk.getSyncManager().pause();
                galleryFragment.clearUnusedMedias();
                startSyncInMode(HotspotMode.MODE_GLASS_HOTSPOT);
            }
        }
    }

    private void startSyncInMode(HotspotMode nextMode) {
        // Without a service connection a toast is shown and the state stays as it was.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            Toast.makeText(getContext(), getString(R.string.str_is_not_connected),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        setKeepScreenOn(true);
        galleryFragment.setAutoLoad(false);
        stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE);
        operationButton.setVisibility(View.GONE);
        subTipsText.setVisibility(View.GONE);
        circularProgress.setVisibility(View.GONE);
        syncCountText.setVisibility(View.GONE);
        mainTipsText.setText(R.string.str_import_prepare);
        remindIcon.setImageResource(R.drawable.tips_new_medias);
        multiChoiceContainer.setVisibility(View.GONE);
        // The mode is stored before onModeChanged runs, so later getConnectMode calls see the new
        // mode.
        GlassSdk.getSyncManager().setConnectMode(nextMode);
        onModeChanged(nextMode);
    }

    private void onModeChanged(HotspotMode newMode) {
        // A mode other than the two hotspot modes starts nothing.
        if (newMode == HotspotMode.MODE_GLASS_HOTSPOT) {
            Logger.info(LOG_TAG, "current sync mode: sync by glass hotspot");
            startGlassApSync();
        } else if (newMode == HotspotMode.MODE_MOBILE_HOTSPOT) {
            Logger.info(LOG_TAG, "current sync mode: sync by mobile hotspot");
            showMobileApConnectFragment();
        }
    }

    private void startGlassApSync() {
        // Before onStart the child does not exist yet, and connect is skipped.
        if (glassApConnectFragment != null) {
            glassApConnectFragment.connect();
        }
    }

    private void showMobileApConnectFragment() {
        // The flag is set before the page opens, so a failure reported while it is open takes the
        // switching path.
        waitingForWifiApConnect = true;
        Bundle bundle = new Bundle();
        bundle.putString("title",
                getString(R.string.str_use_mobile_ap_title));
        bundle.putBoolean("fragment_disable_transit_anim", true);
        // The result comes back in onFragmentFinish under this request code.
        startFragmentForResult(this, R.id.request_code_connect_mobile_ap,
                MobileApConnectFragment.class, bundle);
    }

    private void showSwitchSyncModeDialog() {
        if (getActivity() == null) {
            return;
        }
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        dialogFragment.setMessage(getString(R.string.str_switch_sync_mode_tips));
        dialogFragment.setPositiveButton(getString(R.string.str_continue), R.style.first_choice_no_shadow);
        dialogFragment.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        // Continue on this dialog gives RESULT_OK, which onFragmentFinish turns into
        // requestSwitchSyncMode.
        startFragmentForResult(this, R.id.request_code_switch_sync_mode, dialogFragment);
    }

    /**
     * 启动TcpChannel
     *
     * @param ip String
     */
    private void startTcpChannel(String ip, int port) {
        Logger.infoFormat(LOG_TAG, "start using tcp channel of %s:%d", ip, port);
        try {
            // The channel starts by sending the address and port; a RemoteException is only
            // logged, and the sync state is not changed.
            DefaultSyncManager.getInstance().sendRequest(ip, port);
        } catch (RemoteException e) {
            Logger.error(LOG_TAG, "use tcp channel failed. " + e.getMessage());
        }
    }

    /**
     * 停止TcpChannel
     */
    private void stopTcpChannel() {
        Logger.info(LOG_TAG, "stop using tcp channel");
        try {
            // A null address and port 0 stop the channel; failures are only logged.
            DefaultSyncManager.getInstance().sendRequest(null, 0);
        } catch (RemoteException e) {
            Logger.error(LOG_TAG, "stop using tcp channel");
        }
    }

    /**
     * 获得同步到本地的图片数量
     */
    private int getSyncedCount() {
        // Counts snapshot items minus unsynced items still at load state 0, floored at 0; for
        // example 10 - 4 = 6, and a null or empty snapshot gives 0.
        int syncedCount = 0;
        if (mediaList != null && mediaList.size() > 0) {
            List<GlassMediaItem> dataItems = GlassSdk.getMediaStorage().getUnsyncedItems();
            int decreaseCount = 0;
            int dataItemsSize = dataItems.size();
            for (int pos = 0; pos < dataItemsSize; pos++) {
                if (dataItems.get(pos) != null &&
                        dataItems.get(pos).getLoadState() == 0) {
                    decreaseCount++;
                }
            }
            syncedCount = mediaList.size() - decreaseCount;
            if (syncedCount <= 0) {
                syncedCount = 0;
            }
        }
        return syncedCount;
    }

    /**
     * 设置不息屏...
     *
     * @param keepScreenOn
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        // With no activity there is no window, and the flag is left alone.
        if (getActivity() == null) {
            return;
        }
        // The keep-screen-on flag is set while preparing or syncing and cleared on dismiss,
        // timeout or interrupt.
        if (keepScreenOn) {
            Logger.info(LOG_TAG, "set keep screen on");
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Logger.info(LOG_TAG, "cancel keep screen on");
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * 切换多选或者取消状态
     *
     * @param toSelectState boolean
     */
    private void switchContentPanel(boolean toSelectState) {
        // Select mode cannot be changed while a sync is running.
        if (stateMachine.isSyncing()) {
            return;
        }
        // The header buttons swap only when the gallery child exists, but the editor entry below
        // follows the request either way.
        if (galleryFragment != null) {
            multiChoiceIcon.setVisibility(toSelectState ? View.INVISIBLE : View.VISIBLE);
            cancelText.setVisibility(toSelectState ? View.VISIBLE : View.INVISIBLE);
            galleryFragment.toggleSelectMode(toSelectState);
        }
        setEditorEntryVisible(!toSelectState);
    }

    private void setEditorEntryVisible(boolean visible) {
        // The editor entry exists only when the editor was enabled in initViews.
        if (editorEntryText != null) {
            editorEntryText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Puts the page into UNDER_PREPARE and shows the preparing tips; the transfer itself starts
     * later, in onStartTransfer.
     */
    private void onGlassWifiReady() {
        setKeepScreenOn(true);
        galleryFragment.setAutoLoad(false);
        stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE);
        multiChoiceContainer.setVisibility(View.GONE);
        mainTipsText.setText(R.string.str_import_prepare);
        operationButton.setVisibility(View.GONE);
        importTipsView.setVisibility(View.VISIBLE);
    }

    /**
     * Snapshot size minus the items still unsynced, floored at 0; for example a snapshot of 5 with
     * 8 unsynced gives 0.
     */
    private int getSuccessCount() {
        int successCount = 0;
        if (mediaList != null && mediaList.size() > 0) {
            List<GlassMediaItem> dataItems = GlassSdk.getMediaStorage().getUnsyncedItems();
            successCount = mediaList.size() - dataItems.size();
        }
        return successCount > 0 ? successCount : 0;
    }

    private boolean isWifiApConnectFragShown() {
        // The request is filled in by RequestBus.send and its visible field is read right after.
        WifiApConnectFragVisibilityRequest request = new WifiApConnectFragVisibilityRequest();
        RequestBus.getInstance().send(request);
        return request.visible;
    }

    private boolean isAllSyncSuccess() {
        // True only when media storage reports no unsynced items at all.
        return GlassSdk.getMediaStorage().getUnsyncedItems().isEmpty();
    }

    /**
     * 恢复activity后，先判断同步是否完成
     */
    private void restoreSyncState() {
        // Unsynced items left over make the snapshot and put the state in UNDER_SYNC, so
        // onBecomeVisible resumes the sync; with none left, the mode is set back to the glass
        // hotspot.
        List<GlassMediaItem> list = GlassSdk.getMediaStorage().getUnsyncedItems();
        if (!list.isEmpty()) {
            mediaList = list;
            stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_UNDER_SYNC);
        } else {
            GlassSdk.getSyncManager().setConnectMode(HotspotMode.MODE_GLASS_HOTSPOT);
        }
    }

    /**
     * 显示过滤结果
     *
     * @param code int
     */
    private void showFileFilterFailure(int code) {
        String errorTips;
        // Code 0 means the list could not be fetched; any other code means every file was a
        // duplicate.
        if (code == 0) {
            errorTips = getString(R.string.str_get_file_failed_tips);
        } else {
            errorTips = getString(R.string.str_filter_repeat_all_tips);
        }
        remindIcon.setImageResource(R.drawable.tips_new_meids_error);
        mainTipsText.setText(errorTips);
        operationButton.setText(R.string.str_operate_confirm);
        operationButton.setVisibility(View.VISIBLE);
        operationButton.setOnClickListener(view -> onFilterConfirmClick(view));
        dismissImportTips(false);
    }

    @Override
    public void onBecomeVisible() {
        super.onBecomeVisible();
        // 如果是同步状态，继续接收同步回调并预处理
        if (DefaultSyncManager.getInstance().isServiceConnected()) {
            if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
                Logger.info(LOG_TAG, "sync recover");
                resumeSync();
            } else if (galleryFragment != null) {
                Logger.info(LOG_TAG, "refresh whole gallery");
                galleryFragment.applyQueryInfo(queryInfo);
            }
        } else {
            onSyncInterrupted();
        }

        // After the branches above, a page that ended in DEFAULT posts ResetMediaEvent.
        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_DEFAULT)) {
            AppEventBus.getDefault().post(new ResetMediaEvent());
        }
    }

    @Override
    public void onWifiEnabled(boolean wifiEnabled) {
        Logger.info(LOG_TAG, "GlassApConnectFragment onWifiEnabled");
        if (getActivity() == null) {
            return;
        }
        // Only an enabled Wi-Fi moves the page into preparing; false is ignored.
        if (wifiEnabled) {
            onGlassWifiReady();
        }
    }

    @Override
    public void onApReady() {
        Logger.infoFormat(LOG_TAG, "GlassApConnectFragment onGlassApConnected, current state is %s",
                stateMachine.getSyncState());
        if (getActivity() == null) {
            return;
        }
        // An AP that becomes ready during a transfer does not reset the tips.
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            onGlassWifiReady();
        }
    }

    @Override
    public void onStartTransfer(String ssid, String ip, int port) {
        Logger.infoFormat(LOG_TAG, "GlassApConnectFragment onGlassApPingSucceed, current state is %s",
                stateMachine.getSyncState());
        if (getActivity() == null) {
            return;
        }
        // The transfer starts only when not already syncing; the prepare tips are shown first if
        // they are not up yet, and the SSID is stored as the device id so dismissImportTips can
        // later forget that network.
        if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE)) {
                onGlassWifiReady();
            }
            Logger.info(LOG_TAG, "read data succeed, start to get file list");
            syncStartTime = System.currentTimeMillis();
            GlassSdk.getSyncManager().setDeviceId(ssid);
            GlassSdk.getSyncManager().startSyncWithAddress(ip, this);
            startTcpChannel(ip, port);
        }
    }

    @Override
    public void onConnectCancelled(boolean force) {
        Logger.infoFormat(LOG_TAG,
                "GlassApConnectFragment onGlassApConnectCancel(%s), current state is %s", force,
                stateMachine.getSyncState());
        // A forced cancel shows the failure tips; a normal cancel outside a transfer quietly
        // returns to DEFAULT; a normal cancel during a transfer changes nothing.
        if (force) {
            forceCancelSync();
        } else if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            galleryFragment.setAutoLoad(true);
            multiChoiceContainer.setVisibility(View.VISIBLE);
            stateMachine.resetSyncState();
            AppEventBus.getDefault().post(new ResetMediaEvent());
        }
    }

    @Override
    public void onSwitchToMobileAp() {
        Logger.info(LOG_TAG, "GlassApConnectFragment onSwitchMode");
        // The glass connect child's switch request uses the same path as the in-tips switch link.
        requestSwitchSyncMode();
    }

    /**
     * 处理子页面返回的结果
     */
    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle data) {
        // A failed mobile-hotspot connection returns the page to DEFAULT unless a transfer is
        // still running; RESULT_OK proceeds with the connection data.
        if (requestCode == R.id.request_code_connect_mobile_ap) {
            if (resultCode == Activity.RESULT_OK) {
                onMobileHotspotConnected(data);
            } else {
                if (!stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
                    galleryFragment.setAutoLoad(true);
                    multiChoiceContainer.setVisibility(View.VISIBLE);
                    stateMachine.setSyncState(SyncStateProperty.SyncState.STATE_DEFAULT);
                    AppEventBus.getDefault().post(new ResetMediaEvent());
                }
            }
        } else if (requestCode == R.id.request_code_switch_sync_mode) {
            if (resultCode == Activity.RESULT_OK) {
                requestSwitchSyncMode();
            }
        }
        // The base class always sees the result, whichever branch ran.
        super.onFragmentFinish(requestCode, resultCode, args, data);
    }

    private void onMobileHotspotConnected(Bundle data) {
        // The mode is set to mobile hotspot first; the ssid, ip_address and tcp_channel_port keys
        // carry the connection from the mobile-hotspot page.
        GlassSdk.getSyncManager().setConnectMode(HotspotMode.MODE_MOBILE_HOTSPOT);
        String ssid = data.getString("ssid");
        String ip = data.getString("ip_address");
        int port = data.getInt("tcp_channel_port");

        // The service must be connected and the phone hotspot enabled, or the failure tips are
        // shown.
        if (DefaultSyncManager.getInstance()
                .isServiceConnected() && WifiUtil.isWifiApEnabled(getContext())) {
            // While preparing, the transfer starts straight away; in any other state, such as
            // switching mid-sync, the media count is checked first.
            if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE)) {
                startMobileHotspotSync(ssid, ip, port);
            } else {
                loadFileListAsync(ssid, ip, port);
            }
        } else {
            forceCancelSync();
        }
    }

    @SuppressLint("CheckResult")
    private void loadFileListAsync(String ssid, String ip, int port) {
        // The count is fetched on an IO thread and delivered on the main thread; an error shows
        // the failure tips.
        Observable.fromCallable(new GetMediaCountScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        mediaCount -> startSyncIfHasFiles(ssid, ip, port, mediaCount),
                        throwable -> onFileListError(throwable));
    }

    private void startSyncIfHasFiles(String ssid, String ip, int port, FileListResult mediaCount) {
        // A null result or zero pictures and videos starts nothing.
        if (mediaCount == null) {
            return;
        }
        if (mediaCount.videoCount > 0 || mediaCount.pictureCount > 0) {
            startMobileHotspotSync(ssid, ip, port);
        }
    }

    private void onFileListError(Throwable throwable) {
        // Any error while counting media shows the failure tips through forceCancelSync.
        forceCancelSync();
    }

    /**
     * 文件状态发送改变时，此处接收回调
     *
     * @param changedType int
     * @param id          long
     * @param state       int
     */
    @Override
    public void onChanged(int changedType, long id, int state) {
        // Item updates are used only while transferring with a snapshot in place. They are applied
        // on the main thread, which owns the progress views.
        GlassMediaItem items = GlassSdk.getMediaStorage().getById(id);
        // All three conditions must hold: the item exists, a snapshot was taken, and the state is
        // UNDER_SYNC.
        if (items != null && (mediaList != null) &&
                stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)) {
            mainHandler
                    .post(() -> applyFileUpdate(items));
        }
    }

    private void applyFileUpdate(GlassMediaItem item) {
        // Runs on the main thread through mainHandler, because updateFileState writes the ring and
        // the count text.
        updateFileState(item);
    }

    /**
     * @param fragment Fragment
     */
    @Override
    public void onFragmentShown(Fragment fragment) {
        // With a parent listener, the event is forwarded, the cancel button replaces multi-choice
        // and the tips close at once; the editor entry hides in every case.
        if (parentCallback != null) {
            parentCallback.onFragmentShown(fragment);
            multiChoiceIcon.setVisibility(View.INVISIBLE);
            cancelText.setVisibility(View.VISIBLE);
            dismissImportTips(true);
        }
        setEditorEntryVisible(false);
    }

    @Override
    public void onFragmentHidden(Fragment fragment) {
        // With a parent listener, the event is forwarded and multi-choice comes back; the editor
        // entry shows again in every case.
        if (parentCallback != null) {
            parentCallback.onFragmentHidden(fragment);
            multiChoiceIcon.setVisibility(View.VISIBLE);
            cancelText.setVisibility(View.INVISIBLE);
        }
        setEditorEntryVisible(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDestroy, so the subscribers below receive events
        // for the whole life of the fragment.
        AppEventBus.getDefault().register(this);
        Fragment parent = getParentFragment();
        if (parent instanceof MainFragment) {
            parentCallback = (FragmentListener) parent;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: views need the query info and thread manager set up first, and
        // restoreSyncState runs last because it may set the state that onBecomeVisible acts on.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_page, container, false);
        wifiManager = (WifiManager) getContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        AppContext.init(getContext());
        // Acquired here and released in onDestroy.
        ThreadManager.acquire();
        initQueryInfo();
        initViews();
        // A bonded glass is reconnected when Bluetooth is on, a bond address is known and the
        // service is not yet connected.
        if (GlassUtils.isBluetoothEnabled()
                && !TextUtils.isEmpty(DefaultSyncManager.getInstance().getBondAddress())
                && !DefaultSyncManager.getInstance().isServiceConnected()) {
            DefaultSyncManager.getInstance().connectBondedDevice();
        }
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        restoreSyncState();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches ThreadManager.acquire in onCreateView.
        ThreadManager.release(false);
        AppEventBus.getDefault().unregister(this);
    }

    /**
     * 点击控制栏返回按键
     *
     * @param keyCode int
     * @param event   KeyEvent
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves select mode and is consumed; in any other case the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && galleryFragment != null &&
                galleryFragment.isSelectMode()) {
            switchContentPanel(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 启动时，注册监听并添加子Fragment
     */
    @Override
    public void onStart() {
        super.onStart();
        // Clearing paused lets file lists through again, and the storage and progress listeners
        // added here are removed in onStop.
        paused = false;
        GlassSdk.getMediaStorage().addListener(2, this);
        GlassSdk.getSyncManager().addListener(syncCallback);

        galleryFragment = (ThumbPreviewFragment) getChildFragmentManager()
                .findFragmentById(R.id.rl_gallery_root_container);
        glassApConnectFragment = (GlassApConnectFragment) getChildFragmentManager()
                .findFragmentById(R.id.fl_glass_ap_connect_container);
        // A new gallery child is built only when none exists; it gets its options from this
        // fragment's arguments, with defaults such as max_select_count 100000, and the current
        // query info.
        if (galleryFragment == null) {
            Bundle args = getArguments();
            Bundle bundle = new Bundle();
            bundle.putBoolean("crop_mode", args.getBoolean("crop_mode", false));
            bundle.putString("send_bin_string", args.getString("send_bin_string"));
            bundle.putInt("max_select_count", args.getInt("max_select_count", 100000));
            bundle.putBoolean("send_raw_image",
                    args.getBoolean("send_raw_image", false));
            GalleryQueryInfo.toBundle(queryInfo, bundle);
            bundle.putInt("query_biz_type",
                    args.getInt("query_biz_type", 0));
            // crop_save_folder is copied only when present, so the child can tell it was never
            // set.
            if (args.containsKey("crop_save_folder")) {
                bundle.putString("crop_save_folder",
                        args.getString("crop_save_folder"));
            }
            galleryFragment = new ThumbPreviewFragment();
            galleryFragment.setArguments(bundle);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.rl_gallery_root_container, galleryFragment);
            transaction.commit();
        }

        // The glass connect child is added the same way, only when it does not exist yet.
        if (glassApConnectFragment == null) {
            glassApConnectFragment = new GlassApConnectFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.fl_glass_ap_connect_container, glassApConnectFragment);
            transaction.commit();
        }
    }

    /**
     * Initialize component with query Info
     */
    private void initQueryInfo() {
        // A query info stored on the task executor is reused by converting it through a Bundle;
        // otherwise it is built from the arguments and stored on the executor for later pages.
        GalleryQueryInfo lastQueryInfo = ThreadManager.getTaskExecutor().getQueryInfo();
        if (lastQueryInfo != null) {
            Bundle queryArgs = new Bundle();
            GalleryQueryInfo.toBundle(lastQueryInfo, queryArgs);
            queryInfo = GalleryQueryInfo.fromBundle(queryArgs);
        } else {
            queryInfo = GalleryQueryInfo.fromBundle(getArguments());
            Logger.infoFormat(LOG_TAG, "query info: %s", queryInfo);
            ThreadManager.getTaskExecutor().setQueryInfo(queryInfo);
        }
    }

    /**
     * 初始化tab样式
     */
    private void initTabs() {
        if (tabLayout == null) {
            return;
        }

        // Each existing tab gets the custom item view with its title, and tabs or views that are
        // missing are skipped.
        int count = tabTitleResIds.length;
        for (int pos = 0; pos < count; pos++) {
            TabLayout.Tab tab = tabLayout.getTabAt(pos);
            if (tab == null) {
                continue;
            }
            tab.setCustomView(R.layout.layout_folder_tab_item);

            View customView = tab.getCustomView();
            if (customView == null) {
                continue;
            }

            TextView textView = customView.findViewById(R.id.tv_title);
            View indicatorLine = customView.findViewById(R.id.v_indicator);

            textView.setText(tabTitleResIds[pos]);
            // Position 0 starts out with the selected style: indicator shown, 22 dip text and fake
            // bold.
            if (pos == 0) {
                indicatorLine.setVisibility(View.VISIBLE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                textView.getPaint().setFakeBoldText(true);
            }
        }
    }

    private void updateTabStyle(TabLayout.Tab tab, boolean isSelected) {
        if (tab == null) {
            return;
        }

        View customView = tab.getCustomView();
        if (customView == null) {
            return;
        }

        View indicatorLine = customView.findViewById(R.id.v_indicator);
        TextView titleIndicator = customView.findViewById(R.id.tv_title);

        // Selected tabs show the indicator with 22 dip bold text; unselected tabs hide it with 14
        // dip regular text.
        indicatorLine.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        titleIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isSelected ? 22 : 14);
        titleIndicator.getPaint().setFakeBoldText(isSelected ? true : false);
    }

    /**
     * 实例化view
     */
    private void initViews() {
        tabLayout = rootView.findViewById(R.id.tl_folder_container);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        initTabs();

        multiChoiceContainer = rootView.findViewById(R.id.fl_multi_choice);
        multiChoiceIcon = rootView.findViewById(R.id.iv_multi_choice);
        multiChoiceIcon.setOnClickListener(multiChoiceClickListener);
        EditorStatusEvent statusEvent = new EditorStatusEvent();
        AppEventBus.getDefault().post(statusEvent);
        // The editor entry is wired up only when a subscriber marks the status event enabled;
        // otherwise editorEntryText stays null.
        if (statusEvent.enabled) {
            editorEntryText = rootView.findViewById(R.id.iv_weishi_editor);
            editorEntryText.setOnClickListener(view -> openEditor(view));
            editorEntryText.setVisibility(View.VISIBLE);
        }
        cancelText = rootView.findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(cancelClickListener);

        // If the id still resolves to a ViewStub, it is inflated and its content becomes the tips
        // view, so later lookups find the real views.
        importTipsView = rootView.findViewById(R.id.vs_import_tips);
        if (importTipsView instanceof ViewStub) {
            importTipsView = ((ViewStub) importTipsView).inflate();
        }
        remindIcon = importTipsView.findViewById(R.id.iv_remind);
        mainTipsText = importTipsView.findViewById(R.id.tv_main_tips);
        subTipsText = importTipsView.findViewById(R.id.tv_sub_tips);
        operationButton = importTipsView.findViewById(R.id.tv_operation);
        syncCountText = importTipsView.findViewById(R.id.tv_sync_count);
        circularProgress = importTipsView.findViewById(R.id.circularProgress);
        // The tips start hidden until a media count, a connection or a sync shows them.
        importTipsView.setVisibility(View.GONE);
    }

    private void openEditor(View view) {
        // The editor is opened by whichever subscriber handles the event, using the context passed
        // with it.
        EditorEnableEvent editorEvent = new EditorEnableEvent();
        editorEvent.context = getContext();
        AppEventBus.getDefault().post(editorEvent);
    }

    /**
     * 更新进度条
     *
     * @param ratio
     */
    private void updateProgressBar(float ratio) {
        // The ratio is scaled and truncated; values under 99 show as they are and 99 or more show
        // as 100, for example 0.987 gives 98 and 0.995 gives 100.
        int progressValue = (int) (ratio * 100);
        if (progressValue < 99) {
            circularProgress.setProgress(progressValue);
        } else {
            circularProgress.setProgress(100);
        }
    }

    /**
     * 停止时，注销监听
     */
    @Override
    public void onStop() {
        // The listeners are removed so no callbacks arrive while stopped; only a sync still
        // preparing is torn down, and a running transfer is left as it is.
        paused = true;
        GlassSdk.getMediaStorage().removeListener(2, this);
        GlassSdk.getSyncManager().removeListener(syncCallback);

        if (stateMachine.isState(SyncStateProperty.SyncState.STATE_UNDER_PREPARE)) {
            dismissImportTips(true);
        }
        super.onStop();
    }

    /**
     * 手机热点的开启状态发生改变，此处接收并作出对应处理
     *
     * @param holder BooleanHolder
     */
    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void onWifiApStateChanged(BooleanHolder holder) {
        // The hotspot state matters only in glass hotspot mode, and only a true value interrupts
        // the sync.
        HotspotMode mode = GlassSdk.getSyncManager().getConnectMode();
        if (mode != HotspotMode.MODE_GLASS_HOTSPOT) {
            return;
        }
        if (holder.value) {
            Logger.info(LOG_TAG, "wifi ap is available");
            onSyncInterrupted();
        }
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void receiveMediaCount(@Nullable MediaCountEvent event) {
        // A null event counts as 0; a positive count shows the new-media tips, and 0 closes
        // visible tips when the state is DEFAULT.
        int mediaCount = 0;
        if (event != null) {
            mediaCount = event.imageCount + event.videoCount;
        }
        Logger.infoFormat(LOG_TAG, "glass has %d new medias", mediaCount);
        if (mediaCount > 0) {
            showNewMediaTips(mediaCount);
        } else if (importTipsView != null && importTipsView.getVisibility() == View.VISIBLE
            && stateMachine.isState(SyncStateProperty.SyncState.STATE_DEFAULT))
        {
            dismissImportTips(true);
        }
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void onRegularCancelSync(RegularCancelSyncEvent event) {
        // Cancels only when a sync is running; the reset is posted to the main thread.
        cancelSyncImmediately();
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void onGlassWifiStateChanged(GlassWifiConnectStateEvent event) {
        // An empty SSID counts as a lost glass network only during a transfer with the ring
        // visible.
        if (MiscUtils.isEmptyString(event.ssid) && stateMachine
                .isState(SyncStateProperty.SyncState.STATE_UNDER_SYNC)
                && circularProgress.getVisibility() == View.VISIBLE) {
            Logger.info(LOG_TAG, "glass network disconnected under sync");
            onSyncInterrupted();
        }
    }

    @EventSubscriber(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        // On a GATT disconnect, a running sync is interrupted; otherwise any tips close at once.
        if (GattSyncManager.isDisconnectTransition(event.oldState, event.newState)) {
            Logger.info(LOG_TAG, "glass disconnected");
            if (stateMachine.isSyncing()) {
                onSyncInterrupted();
            } else {
                dismissImportTips(true);
            }
        }
    }

    public void setSyncActive(boolean syncActive) {
        // Passed straight to the state holder.
        stateMachine.setForceTransmit(syncActive);
    }

    public boolean isSyncing() {
        // Reports the same isSyncing value that the guards in this class use.
        return stateMachine.isSyncing();
    }

}
