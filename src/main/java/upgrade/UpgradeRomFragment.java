/*
 * Drives one firmware ROM upgrade screen through download, file check and transfer to the glasses,
 * keeping progress in the state field and redrawing every view from it in refreshViews. A download
 * runs through the host's downloadRom with this fragment as listener, and onSuccess starts an MD5
 * check on an io thread whose result picks either the transfer-ready or the download-ready state.
 * Pressing the button when transfer-ready queries glass system status off the main thread, and
 * only enough battery and storage lead to the host's prepareTransfer. The public startTransfer
 * then hands the file to a RomTransferManager. Numeric outcome codes from download, upload,
 * UpdateModule and disconnects all pass through handleUpgradeState, which opens
 * UpgradeFinishedFragment; its result comes back in onFragmentFinish, which either ends the
 * upgrade on the host or redraws.
 */
package upgrade;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevio.glass.R;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import app.ble2.ErrorType;
import app.common.AppUtil;
import app.common.WifiUtil;
import glass.control.SystemStatusScene;
import app.device.GattSyncManager;
import dialog.ConfirmDialogFragment;
import app.download.DownloadListener;
import events.GattStateEvent;
import app.ble.exception.BleException;
import app.fragment.AppChildFragment;
import glass.GlassUtils;
import app.hotspot.WifiAssignManager;
import log.Logger;
import app.storage.StoragePaths;
import app.update.UpdateModule;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import skin.support.widget.SkinCompatSeekBar;

/**
 * 固件升级 ROM 相关的功能 Fragment
 */
public class UpgradeRomFragment extends AppChildFragment implements DownloadListener, RomTransferManager.TransferListener, UpdateModule.UpdateListener {
    private static final String TAG = "UpgradeRomFragment";

    private String newVersion;
    /**
     * Set only by startTransfer, so it is null before any transfer; it is the key handed to
     * forgetOpenHotspot wherever a transfer is stopped or the upgrade starts.
     */
    private String romFileName;
    /**
     * Comes from the arguments; when empty, checkRomMd5 does nothing and the state is left as it
     * was.
     */
    private String romMd5Sum;
    private long romSize;// 新版本ROM的字节大小

    private TextView romVersionTips;// 固件版本获取成功提示
    private TextView mainTips;// 主要提示
    private TextView subTips;// 次要提示
    private TextView progressDetail;// 下载安装进度信息
    private SkinCompatSeekBar downloadProgressBar;// 下载进度与安装进度
    private Button operateButton;// 主要操作

    private FirmwareUpgradeFragment upgradeHost;// 当前Fragment的宿主

    /**
     * Null until loadArguments runs in onCreateView; a null state falls into the last branch of
     * refreshViews.
     */
    private UpgradeState state;

    // 用于回到主线程更新UI的Handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One manager per fragment; every stop is guarded by isTransferring so a stop is only issued
     * while a transfer runs.
     */
    private RomTransferManager transferManager = new RomTransferManager();

    /**
     * During a download nothing changes, so the download continues. Otherwise code 10 is reported,
     * which onFragmentFinish turns into finishUpgrade on the host, and any running transfer is
     * stopped with its hotspot forgotten.
     */
    private void onGlassDisconnected() {
        if (state == UpgradeState.STATE_DOWNLOADING) {
            Logger.info(TAG, "glass disconnected, rom is downloading, ignore");
            return;
        }
        Logger.info(TAG, "glass disconnected, show error fragment");

        handleUpgradeState(10);

        if (transferManager.isTransferring()) {
            transferManager.stopTransfer();
            WifiAssignManager.forgetOpenHotspot(romFileName);
        }
    }

    @SuppressLint("CheckResult")
    private void observeSystemStatus() {
        // The SystemStatusScene callable runs on an io thread and its result or error is delivered
        // on the main thread, so both handlers may touch views.
        Observable.fromCallable(new SystemStatusScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onSystemStatus, this::onSystemStatusError);
    }

    /**
     * Returning to transfer-ready re-enables the install button, letting the user retry after a
     * failed status query.
     */
    private void showConnectError(BleException exception) {
        state = UpgradeState.STATE_TRANSFER_PRE;
        refreshViews();

        if (exception.getCode() == ErrorType.CONNECT_ERR) {
            // 如果是连接错误，不toast提示
            return;
        }

        // 其余情况，将错误信息toast提示
        Toast.makeText(getActivity(), exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects non-null arguments; a missing rom_size reads as 0 and a missing rom_file_exist as
     * false, which starts at the download-ready state.
     */
    private void loadArguments() {
        Bundle extras = getArguments();
        romSize = extras.getLong("rom_size");
        newVersion = extras.getString("new_version");
        romMd5Sum = extras.getString("rom_MD5_sum");
        boolean romFileExists = extras.getBoolean("rom_file_exist", false);

        romVersionTips.setText(getString(R.string.str_new_version_checked, AppUtil.simplifyVersion(newVersion)));
        subTips.setText(R.string.str_upgrade_tips);

        downloadProgressBar.setPadding(0, 0, 0, 0);

        // 确认固件下载的状态
        if (romFileExists) {
            state = UpgradeState.STATE_TRANSFER_PRE;
        } else {
            state = UpgradeState.STATE_DOWNLOAD_PRE;
        }

        refreshViews();
    }

    @SuppressLint("CheckResult")
    public void checkRomMd5() {
        if (TextUtils.isEmpty(romMd5Sum)) {
            return;
        }
        Observable.fromCallable(new RomMd5Checker(FirmwareUpgradeFragment.ROM_FILE_PATH, romMd5Sum))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onMd5Checked, this::onMd5CheckFailed);
    }

    /**
     * A match moves to transfer-ready unless a transfer is being prepared or running, so a
     * re-check from resumeUpgrade cannot undo an active transfer. A mismatch sends the user back
     * to download unless a download is already running.
     */
    private void onMd5Checked(Boolean isMatched) {
        if (isMatched) {
            Logger.info(TAG, "the file md5 matched, can transfer to glass");
            if (state != UpgradeState.STATE_TRANSFER_PREPARE
                    && state != UpgradeState.STATE_IN_TRANSFER) {
                state = UpgradeState.STATE_TRANSFER_PRE;
                refreshViews();
            }
        } else {
            Logger.info(TAG, "the file md5 does not matched");
            if (state == UpgradeState.STATE_DOWNLOADING) {
                // 当前已经处于下载状态中，无需更新其它状态信息
                return;
            }
            state = UpgradeState.STATE_DOWNLOAD_PRE;
            refreshViews();
        }
    }

    /**
     * A failed check is treated like a mismatch.
     */
    private void onMd5CheckFailed(Throwable throwable) {
        Logger.error(TAG, "check file md5 failed: ", throwable);

        if (state == UpgradeState.STATE_DOWNLOADING) {
            // 当前已经处于下载状态中，无需更新其它状态信息
            return;
        }

        state = UpgradeState.STATE_DOWNLOAD_PRE;
        refreshViews();
    }

    /**
     * A null event resets to transfer-ready without any tips. Battery is checked before storage,
     * so a level of 29 shows only the power tip, while 30 passes. If both checks pass, state stays
     * STATE_TRANSFER_PREPARE with the button disabled, leaving the next step to the host.
     */
    private void onSystemStatus(GlassSystemStatusEvent event) {
        if (event == null) {
            state = UpgradeState.STATE_TRANSFER_PRE;
            refreshViews();
            return;
        }
        if (event.batteryLevel < 30) {
            state = UpgradeState.STATE_TRANSFER_PRE;
            refreshViews();
            // 电量不足30%，无法升级
            showLimitTips(true);
            return;
        }
        // The threshold is 50 × 1024 × 1024 = 52,428,800 bytes, compared as a float against
        // storageTotal - storageUsed.
        if (event.storageTotal - event.storageUsed < 50 * 1024 * 1024F) {
            state = UpgradeState.STATE_TRANSFER_PRE;
            refreshViews();
            // 空间不足50M，无法升级
            showLimitTips(false);
            return;
        }
        if (upgradeHost != null) {
            upgradeHost.prepareTransfer();
        }
    }

    /**
     * Only BleException resets the view; any other throwable is just logged, leaving the state and
     * the disabled button as onOperateClick set them.
     */
    private void onSystemStatusError(Throwable throwable) {
        Logger.error(TAG, "get system status failed ", throwable);

        if (throwable instanceof BleException) {
            showConnectError((BleException) throwable);
        }
    }

    @Override
    public void onFailure(String remotePath) {
        // Code 3 returns the state to download-ready and opens the finished screen.
        Logger.errorFormat(TAG, "download rom file[%s] failed", remotePath);
        handleUpgradeState(3);
    }

    @Override
    public void onProgress(float progress) {
        // Posted to the main looper so the view update runs on the UI thread whichever thread
        // calls this listener.
        mainHandler.post(() -> updateDownloadProgress(progress));
    }

    @Override
    public void onSuccess(String remotePath, String localPath) {
        Logger.infoFormat(TAG, "download [%s] to [%s] succeed", remotePath, GlassUtils.joinPath(StoragePaths.volatileCacheDir, localPath));
        // No redraw here; the MD5 result redraws, and a mismatch goes back to download-ready
        // because the state is no longer STATE_DOWNLOADING.
        state = UpgradeState.STATE_DOWNLOAD_SUCCESS;
        checkRomMd5();
    }

    /**
     * Progress is a fraction. For example, 0.5 gives 50 percent, and with romSize 62914560 the
     * detail reads 30.0 of 60.0 MB; 0.995 truncates to 99 and the bar shows 100.
     */
    private void updateDownloadProgress(float progress) {
        if (downloadProgressBar == null || progressDetail == null) {
            return;
        }

        int progressPercent = (int) (progress * 100);
        downloadProgressBar.setProgress(progressPercent >= 99 ? 100 : progressPercent);
        progressDetail.setText(getString(R.string.str_rom_size_change, ((romSize * progress) / 1024 / 1024), (float) romSize / 1024 / 1024));
    }

    private void updateTransferProgress(long uploadSize, long totalSize) {
        if (downloadProgressBar == null || progressDetail == null) {
            return;
        }

        // Integer percent. For example, 31457280 of 62914560 bytes gives 50; an empty file gives 0.
        int progressPercent = totalSize == 0 ? 0 : (int) ((uploadSize * 100) / totalSize);
        // As with downloads, 99 percent or more is drawn as a full bar.
        downloadProgressBar.setProgress(progressPercent >= 99 ? 100 : progressPercent);
        progressDetail.setText(getString(R.string.str_rom_size_change, ((float) uploadSize) / 1024 / 1024, ((float) totalSize) / 1024 / 1024));
    }

    /**
     * Each state sets the bar, detail text, button and tips together, so a state change only needs
     * this one call. The last branch serves STATE_DOWNLOAD_SUCCESS, STATE_TRANSFER_PREPARE,
     * STATE_UPGRADE_START and null; it leaves the tips unchanged and re-enables the button.
     */
    private void refreshViews() {
        if (mainTips == null) {
            // view还未创建，暂时无法更新
            return;
        }

        if (downloadProgressBar == null || operateButton == null) {
            return;
        }

        if (state == UpgradeState.STATE_DOWNLOAD_PRE) {
            // 初始状态
            downloadProgressBar.setVisibility(View.GONE);
            progressDetail.setText("");
            progressDetail.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            operateButton.setEnabled(true);
            operateButton.setText(R.string.str_download_quick);

            // For example, a romSize of 62914560 bytes is shown as 60.0 MB.
            String tipsContent = getString(R.string.str_rom_download_tips, (float) romSize / 1024 / 1024);
            mainTips.setText(tipsContent);
            subTips.setText(R.string.str_upgrade_tips);

        } else if (state == UpgradeState.STATE_TRANSFER_PRE) {
            // 下载成功后或者下载安装发生错误时，将状态置回此状态
            downloadProgressBar.setVisibility(View.GONE);
            progressDetail.setText("");
            progressDetail.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            operateButton.setEnabled(true);
            operateButton.setText(R.string.str_install_quick);

            String tipsContent = getString(R.string.str_rom_download_tips, (float) romSize / 1024 / 1024);
            mainTips.setText(tipsContent);
            subTips.setText(R.string.str_upgrade_tips);

        } else if (state == UpgradeState.STATE_IN_TRANSFER) {
            // 文件正在向设备传输
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            mainTips.setText(R.string.str_rom_in_transfer);
            subTips.setText(R.string.str_upgrading_tips);
            operateButton.setVisibility(View.INVISIBLE);
            progressDetail.setVisibility(View.VISIBLE);
        } else if (state == UpgradeState.STATE_DOWNLOADING) {
            // 文件正在下载中
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setProgress(0);
            mainTips.setText(R.string.str_rom_downloading);
            subTips.setText(R.string.str_upgrading_tips);
            operateButton.setVisibility(View.INVISIBLE);
            progressDetail.setVisibility(View.VISIBLE);
        } else {
            // 其余状态
            downloadProgressBar.setVisibility(View.GONE);
            operateButton.setVisibility(View.VISIBLE);
            progressDetail.setVisibility(View.GONE);
            operateButton.setEnabled(true);
        }
    }

    /**
     * The code is passed as "state" in the extras and returns with request_code_upgrade_finished
     * in onFragmentFinish.
     */
    private void finishWithState(int state) {
        Bundle extras = new Bundle();
        extras.putInt("state", state);

        startFragmentForResult(this, R.id.request_code_upgrade_finished, UpgradeFinishedFragment.class, extras);
    }

    /**
     * The dialog has only a confirm button, and onFragmentFinish does nothing for its request code
     * beyond the super call.
     */
    private void showLimitTips(boolean isLowPower) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        if (isLowPower) {
            fragment.setTitle(getString(R.string.str_upgrade_power_shortage_tips));
        } else {
            fragment.setTitle(getString(R.string.str_upgrade_storage_shortage_tips));
        }

        fragment.setPositiveButton(getString(R.string.str_operate_confirm),
                R.style.first_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_upgrade_limit_tips, fragment);
    }

    /**
     * The parameter shadows the field, so the field is written through this. Codes 3, 4 and 7 to 9
     * set a new state; any other code, such as 10, keeps the current one. Every code then opens
     * the finished screen.
     */
    private void handleUpgradeState(int state) {
        switch (state) {
            case 3:// 下载错误
                this.state = UpgradeState.STATE_DOWNLOAD_PRE;
                break;

            case 4: // 升级开始
                this.state = UpgradeState.STATE_UPGRADE_START;
                WifiAssignManager.forgetOpenHotspot(romFileName);
                break;

            case 7:
            case 8:
            case 9:
                this.state = UpgradeState.STATE_TRANSFER_PRE;
                break;

            default:
                break;
        }

        // The raw numeric code is passed on, not the enum, and it comes back in the arguments
        // ("state") in onFragmentFinish.
        finishWithState(state);
    }

    private void showMobileDataDialog() {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        fragment.setTitle(getString(R.string.str_upgrade_using_mobile_data_title));
        // Shows the download size in MB. Continue returns RESULT_OK, which starts the download in
        // onFragmentFinish.
        fragment.setMessage(getString(R.string.str_upgrade_using_modbile_data_quota, ((float) romSize / 1024 / 1024)));

        fragment.setPositiveButton(getString(R.string.str_continue),
                R.style.first_choice_no_shadow);
        fragment.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_using_mobile_data, fragment);
    }

    /**
     * 开始下载固件
     */
    private void startDownload() {
        // 设置状态
        state = UpgradeState.STATE_DOWNLOADING;
        // Redrawing first shows the bar at 0 before any progress callback.
        refreshViews();

        // 开始下载
        upgradeHost.downloadRom(this);
    }

    /**
     * Used by cancelTransfer after stopping an upload.
     */
    public void resetToTransferReady() {
        state = UpgradeState.STATE_TRANSFER_PRE;
        refreshViews();
    }

    /**
     * The two checks are not exclusive, but the first branch leaves the state at STATE_DOWNLOADING
     * or STATE_DOWNLOAD_PRE, so the second only runs when the state was already transfer-ready.
     * With no network, code 3 goes to the finished screen; on Wi-Fi the download starts at once;
     * on other networks the mobile data dialog asks first.
     */
    public void onOperateClick(View view) {
        if (state == UpgradeState.STATE_DOWNLOAD_PRE) {
            boolean isNetworkAvailable = WifiUtil.isNetworkAvailable(getContext());
            if (isNetworkAvailable) {
                boolean isWifiConnected = WifiUtil.isWifiConnected(getContext());
                if (isWifiConnected) {
                    startDownload();
                } else {
                    showMobileDataDialog();
                }
            } else {
                Logger.info(TAG, "the mobile has no network");
                handleUpgradeState(3);
            }
        }

        if (state == UpgradeState.STATE_TRANSFER_PRE) {
            if (!DefaultSyncManager.getInstance().isServiceConnected()) {
                // Code 10 makes onFragmentFinish end the whole upgrade.
                handleUpgradeState(10);
                return;
            }
            // Set before the async status query so a late MD5 result cannot reset it, and the
            // disabled button blocks a second query.
            state = UpgradeState.STATE_TRANSFER_PREPARE;

            operateButton.setEnabled(false);
            operateButton.setText(getText(R.string.str_upgrade_ap_connecting));

            observeSystemStatus();
        }
    }

    /**
     * If the upgrade already started, code 4 is reissued so the flow ends; if the glasses are
     * gone, the disconnect path runs; otherwise the local file is checked again.
     */
    public void resumeUpgrade() {
        if (state == UpgradeState.STATE_UPGRADE_START) {
            handleUpgradeState(4);
            return;
        }
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            onGlassDisconnected();
            return;
        }
        checkRomMd5();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parent = getParentFragment();
        if (parent instanceof FirmwareUpgradeFragment) {
            // upgradeHost stays null unless the parent is a FirmwareUpgradeFragment.
            // onDestroyView, startDownload and the upload callbacks use it without a null check.
            upgradeHost = (FirmwareUpgradeFragment) parent;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound before loadArguments because it writes texts and calls refreshViews.
        View rootView = inflater.inflate(R.layout.fragment_upgrade_rom, container, false);
        romVersionTips = rootView.findViewById(R.id.tv_rom_version_tips);
        mainTips = rootView.findViewById(R.id.tv_main_tips);
        subTips = rootView.findViewById(R.id.tv_sub_tips);
        progressDetail = rootView.findViewById(R.id.tv_progress_detail);
        downloadProgressBar = rootView.findViewById(R.id.sb_download);
        operateButton = rootView.findViewById(R.id.btn_operate_quick);

        loadArguments();
        operateButton.setOnClickListener(this::onOperateClick);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The host is told first, then any running upload is stopped and its hotspot forgotten.
        upgradeHost.onChildViewDestroyed();

        if (transferManager.isTransferring()) {
            transferManager.stopTransfer();
            WifiAssignManager.forgetOpenHotspot(romFileName);
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle extras, Bundle result) {
        if (requestCode == R.id.request_code_upgrade_finished) {
            if (extras == null) {
                return;
            }

            // Absent "state" reads as 0, which only redraws. Codes 10 and 4 hand control back to
            // the host.
            int state = extras.getInt("state");
            if (state == 10 || state == 4) {
                // 眼镜断开连接或升级已开始，直接结束升级流程
                upgradeHost.finishUpgrade();
                return;
            }

            // 否则更新UI显示
            refreshViews();
        } else if (requestCode == R.id.request_code_using_mobile_data) {
            if (resultCode == Activity.RESULT_OK) {
                // 用户确认使用移动网络下载
                startDownload();
            }
        }

        super.onFragmentFinish(requestCode, resultCode, extras, result);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent event) {
        if (event.oldState == GattSyncManager.State.STATE_CONNECTED
                && event.newState == GattSyncManager.State.STATE_IDLE) {
            // 连接断开
            onGlassDisconnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Together with onResume, disconnect events are received only while the fragment is
        // resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check keeps the fragment from registering twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onProgress(long uploadedBytes, long totalBytes) {
    }

    @Override
    public void onTransferProgress(long uploadedBytes, long totalBytes) {
        // Same main-thread hop as for download progress.
        mainHandler.post(() -> updateTransferProgress(uploadedBytes, totalBytes));
    }

    @Override
    public void onUploadSuccess() {
        Logger.info(TAG, "rom upload to glass success");
        // State stays STATE_IN_TRANSFER; the host decides the next step.
        upgradeHost.onRomUploaded(this);
    }

    @Override
    public void onUploadFailed() {
        Logger.info(TAG, "rom upload to glass failed");
        // Code 9 returns to transfer-ready and shows the finished screen.
        handleUpgradeState(9);
    }

    /**
     * The md5Sum argument goes to the transfer manager, not the romMd5Sum field, and the name is
     * kept for hotspot cleanup.
     */
    public void startTransfer(String romFileName, String md5Sum) {
        this.romFileName = romFileName;
        state = UpgradeState.STATE_IN_TRANSFER;
        refreshViews();

        transferManager.startTransfer(md5Sum, FirmwareUpgradeFragment.ROM_FILE_PATH, this);
    }

    public void cancelTransfer() {
        // Does nothing when no transfer runs, so the view is not reset.
        if (transferManager.isTransferring()) {
            transferManager.stopTransfer();
            WifiAssignManager.forgetOpenHotspot(romFileName);
            resetToTransferReady();
        }
    }

    @Override
    public void onState(int state) {
        Logger.infoFormat(TAG, "receive upgrade state: %d", state);
        handleUpgradeState(state);
    }

    /**
     * Steps in order: choose download, downloading, downloaded, choose install, checking glass
     * status, uploading, and upgrade started on the glasses.
     */
    public enum UpgradeState {
        STATE_DOWNLOAD_PRE,
        STATE_DOWNLOADING,
        STATE_DOWNLOAD_SUCCESS,
        STATE_TRANSFER_PRE,
        STATE_TRANSFER_PREPARE,
        STATE_IN_TRANSFER,
        STATE_UPGRADE_START
    }
}
