/*
 * Pulls a log file from the glass over a mobile access point, then zips it with the app's own logs
 * and hands the archive to a share chooser. When the sync service is connected, the page opens
 * MobileApConnectFragment for a result. The returned "ip_address" builds the URL that
 * MediaDownloader fetches, and its callbacks are re-posted to mainHandler before they touch views.
 * A SyncState field, changed only through setSyncState, decides which tips, retry link, progress
 * bar and upload button show. The downloading and compressing flags block a second download and
 * put a cancel confirmation in front of closing the page. They also keep a visibility change from
 * resetting the screen while work runs.
 */
package app.ui.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatSeekBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dialog.ConfirmDialogFragment;

import app.connect.MobileApConnectFragment;
import app.common.AppProperties;
import app.common.IOUtil;
import app.device.GattSyncManager;
import app.download.DownloadListener;
import app.download.MediaDownloader;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import app.fragment.AppContentFragment;
import app.fragment.AppFragment;
import app.holder.IntHolder;
import app.storage.StoragePaths;

import com.zenvevio.glass.R;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import glass.GlassUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import events.GattStateEvent;
import log.Logger;

public class LogUploadFragment extends AppContentFragment implements DownloadListener {

    private static final String TAG = "GlassLogUploadFragment";
    /**
     * Name the glass log is saved under in the downloader's directory; ZipLogsTask joins the same
     * directory and name to find it again.
     */
    private static final String ROM_LOG_FILE_NAME = "Lq_rom_log";
    private static final String ROM_LOG_URL = "http://%s/readlogs.cgi";

    /**
     * Built with StoragePaths.volatileCacheDir, the same directory onSuccess joins with the
     * destination path when logging.
     */
    private MediaDownloader logDownloader = new MediaDownloader(StoragePaths.volatileCacheDir);
    /**
     * STATE_DEFAULT is only the starting value; setSyncState changes no views for it.
     */
    private SyncState syncState = SyncState.STATE_DEFAULT;
    /**
     * True from startDownloadLog until success, failure or a confirmed cancel; while set, finish()
     * shows a confirmation instead of closing, and progress updates are shown.
     */
    private boolean downloading;
    /**
     * Kept so cancelLogDownload can name the same URL to the downloader.
     */
    private String downloadUrl;
    /**
     * True while ZipLogsTask runs; dispatchVisible then skips its disconnect check.
     */
    private boolean compressing;

    private TextView titleView;
    private TextView syncMainTipsView;
    private TextView syncSubTipsView;
    private TextView retryView;
    private AppCompatSeekBar progressSeekBar;
    private Button uploadButton;
    private CircularProgressBar circularProgressBar;

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tv_title);
        syncMainTipsView = view.findViewById(R.id.tv_sync_main_tips);
        syncSubTipsView = view.findViewById(R.id.tv_sync_sub_tips);
        retryView = view.findViewById(R.id.tv_retry);
        progressSeekBar = view.findViewById(R.id.sb_download);
        uploadButton = view.findViewById(R.id.btn_upload);
        circularProgressBar = view.findViewById(R.id.circularProgress);
        retryView.setOnClickListener(this::onRetryClick);
        uploadButton.setOnClickListener(this::onUploadClick);
        view.findViewById(R.id.iv_back).setOnClickListener(this::onBackClick);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_log_upload_fragment;
    }

    @Override
    protected void onContentReady() {
        super.onContentReady();
        titleView.setText(R.string.str_log_upload);
        // Without the sync service the page goes straight to the disconnect state; otherwise the
        // access point page opens and its result arrives in onFragmentFinish.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            setSyncState(SyncState.STATE_DISCONNECT);
        } else {
            reconnectMobileAp();
        }
    }

    private void reconnectMobileAp() {
        openMobileApConnect();
    }

    private void onRetryClick(View v) {
        reconnectMobileAp();
    }

    private void onUploadClick(View v) {
        // The glass log joins the archive only after a successful sync; in every other state only
        // the app logs are zipped.
        startCompressLogs(SyncState.STATE_SYNC_SUCCEED == syncState);
    }

    private void onBackClick(View v) {
        finish();
    }

    @Override
    public void onFailure(String url) {
        Logger.e(TAG, "download rom log failed");
        mainHandler.post(this::onDownloadFailed);
    }

    @Override
    public void onProgress(float progress) {
        // Updates are dropped when the bar is not bound or no download is active, e.g. after a
        // cancel.
        if (progressSeekBar != null && downloading) {
            mainHandler.post(() -> updateProgress(progress));
        }
    }

    private void updateProgress(float progress) {
        // The cast truncates, so 0.987 becomes 98; 0.995 gives 99, which is raised to 100 so the
        // bar can read full even if the last callback stops short.
        int progressInt = (int) (progress * 100);
        if (progressInt >= 99) {
            progressInt = 100;
        }
        progressSeekBar.setProgress(progressInt);
    }

    @Override
    public void finish() {
        // The page closes only after a confirmed cancel clears downloading and calls finish()
        // again.
        if (downloading) {
            confirmCancelSync();
            return;
        }
        super.finish();
    }

    @Override
    public void onSuccess(String url, String destFilePath) {
        Logger.i(TAG, "download [%s] to [%s] succeed", url, GlassUtils.joinPath(StoragePaths.volatileCacheDir, destFilePath));
        mainHandler.post(this::onDownloadSucceeded);
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle returnData) {
        super.onFragmentFinish(requestCode, resultCode, args, returnData);
        // The download is cancelled first so that the second finish() gets past the downloading
        // check.
        if (requestCode == R.id.request_code_cancel_sync_glass_log && resultCode == Activity.RESULT_OK) {
            cancelLogDownload();
            finish();
        } else if (requestCode == R.id.request_code_connect_mobile_ap) {
            if (resultCode == Activity.RESULT_OK) {
                startDownloadLog(returnData);
            } else {
                if (!DefaultSyncManager.getInstance().isServiceConnected()) {
                    return;
                }
                setSyncState(SyncState.STATE_AP_CONNECT_FAILED);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent stateEvent) {
        // Only a drop from connected to idle counts, and during or after a successful sync the
        // state stays, so a running download or a ready upload keeps its screen.
        if (stateEvent.oldState == GattSyncManager.State.STATE_CONNECTED
                && stateEvent.newState == GattSyncManager.State.STATE_IDLE) {
            Logger.i(TAG, "glass disconnected");
            if (syncState != SyncState.STATE_UNDER_SYNC
                    && syncState != SyncState.STATE_SYNC_SUCCEED) {
                setSyncState(SyncState.STATE_DISCONNECT);
                EventBus.getDefault().post(new IntHolder(-2));
            }
        }
    }

    @Override
    protected void dispatchVisible() {
        super.dispatchVisible();
        // Registration follows visibility: GATT events arrive only while the page is shown, and
        // dispatchInvisible unregisters.
        EventBus.getDefault().register(this);
        // The connection is checked again on each show, except mid-download, after success or
        // while zipping.
        if (syncState != SyncState.STATE_UNDER_SYNC
                && syncState != SyncState.STATE_SYNC_SUCCEED
                && !compressing) {
            if (!DefaultSyncManager.getInstance().isServiceConnected()) {
                setSyncState(SyncState.STATE_DISCONNECT);
            }
        }
    }

    @Override
    protected void dispatchInvisible(AppFragment showing) {
        super.dispatchInvisible(showing);
        EventBus.getDefault().unregister(this);
    }

    private void startDownloadLog(Bundle returnData) {
        // Missing data, a download already running or an empty address leaves the state unchanged.
        if (null == returnData || downloading) {
            return;
        }
        String ipAddress = returnData.getString("ip_address");
        if (TextUtils.isEmpty(ipAddress)) {
            return;
        }
        Logger.i(TAG, "start download file");
        downloading = true;
        setSyncState(SyncState.STATE_UNDER_SYNC);
        this.downloadUrl = String.format(Locale.ENGLISH, ROM_LOG_URL, ipAddress);
        logDownloader.downloadTo(downloadUrl, ROM_LOG_FILE_NAME, this);
    }

    /**
     * CheckResult is suppressed because the Subscription returned by subscribe is not kept.
     */
    @SuppressLint("CheckResult")
    private void startCompressLogs(boolean includeRomLog) {
        // The text is saved before the button is cleared, so both completion paths can restore it;
        // an empty, disabled button with the spinner showing marks zipping in progress.
        String originText = uploadButton.getText().toString();
        updateUploadButton("", false);
        Logger.i(TAG, "start compress logs");
        compressing = true;
        String zipPath = getContext().getCacheDir() + "/Lq_rom_log.zip";
        // subscribeOn(Schedulers.io()) runs the zip task on an IO thread, while
        // observeOn(mainThread) delivers the result or the error on the main thread, where the
        // button and toast are touched.
        Observable.fromCallable(new ZipLogsTask(zipPath, includeRomLog))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onCompressFinished(originText, zipPath, result), throwable -> onCompressFailed(originText, throwable));
    }

    /**
     * Reached when ZipLogsTask throws, which it does by wrapping any exception in an IOException.
     */
    private void onCompressFailed(String originText, Throwable throwable) {
        Logger.e(TAG, "logs compress failed", throwable);
        compressing = false;
        updateUploadButton(originText, true);
        showUploadFailedToast();
    }

    private void onCompressFinished(String originText, String zipPath, Boolean succeed) {
        compressing = false;
        updateUploadButton(originText, true);
        // A false result from IOUtil.zipFiles is reported with the same toast as a thrown error.
        if (!succeed) {
            Logger.i(TAG, "logs compress failed");
            showUploadFailedToast();
            return;
        }
        Logger.i(TAG, "logs compress succeed");
        shareZip(zipPath);
    }

    private void shareZip(String zipPath) {
        // Nothing is shared when the fragment has no activity or the archive does not exist.
        if (getActivity() == null) {
            return;
        }
        File zip = new File(zipPath);
        if (!zip.exists()) {
            return;
        }
        // getUriForFile resolves the file against the provider registered under the package name
        // plus ".provider" and returns a content URI, which goes into the intent in place of the
        // private file path.
        Uri path = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", zip);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, path);
        intent.setType("application/zip");
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.str_log_upload)));
    }

    private void updateUploadButton(String text, boolean enable) {
        if (uploadButton == null || circularProgressBar == null) {
            return;
        }
        uploadButton.setText(text);
        uploadButton.setEnabled(enable);
        // The spinner shows exactly when the button is disabled.
        circularProgressBar.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void onDownloadSucceeded() {
        downloading = false;
        setSyncState(SyncState.STATE_SYNC_SUCCEED);
    }

    private void onDownloadFailed() {
        downloading = false;
        setSyncState(SyncState.STATE_SYNC_FAILED);
    }

    /**
     * The state is stored before the switch, so the flag checks elsewhere see the new value;
     * STATE_DEFAULT changes no views.
     */
    private void setSyncState(SyncState syncState) {
        this.syncState = syncState;
        switch (syncState) {
            case STATE_DISCONNECT:
                showDisconnectState();
                break;
            case STATE_UNDER_SYNC:
                showUnderSyncState();
                break;
            case STATE_SYNC_SUCCEED:
                showSyncSucceedState();
                break;
            case STATE_SYNC_FAILED:
                showSyncFailedState();
                break;
            case STATE_AP_CONNECT_FAILED:
                showApConnectFailedState();
                break;
            case STATE_DEFAULT:
            default:
                break;
        }
    }

    /**
     * Each show method sets the visibility of the sub tips, retry link, upload button and seek
     * bar, so no view keeps a setting from the previous state.
     */
    private void showApConnectFailedState() {
        syncSubTipsView.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        uploadButton.setVisibility(View.VISIBLE);
        progressSeekBar.setVisibility(View.GONE);
        syncMainTipsView.setText(R.string.str_glass_no_network_tips);
        retryView.setText(R.string.str_log_upload_retry_connect);
        uploadButton.setText(R.string.str_log_upload_only_app);
    }

    private void showSyncFailedState() {
        syncSubTipsView.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
        uploadButton.setVisibility(View.VISIBLE);
        progressSeekBar.setVisibility(View.GONE);
        syncMainTipsView.setText(R.string.str_log_sync_failed_title);
        retryView.setText(R.string.str_log_upload_retry_sync);
        uploadButton.setText(R.string.str_log_upload_only_app);
    }

    private void showUnderSyncState() {
        syncSubTipsView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        uploadButton.setVisibility(View.GONE);
        progressSeekBar.setVisibility(View.VISIBLE);
        // The bar is reset so that a retried download starts from zero.
        progressSeekBar.setProgress(0);
        syncMainTipsView.setText(R.string.str_log_under_sync_tips);
    }

    private void showSyncSucceedState() {
        syncSubTipsView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        progressSeekBar.setVisibility(View.GONE);
        syncMainTipsView.setText(R.string.str_log_sync_finish_title);
        syncSubTipsView.setText(R.string.str_log_sync_finish_tips);
        uploadButton.setText(R.string.str_log_upload);
    }

    private void showDisconnectState() {
        syncSubTipsView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        progressSeekBar.setVisibility(View.GONE);
        syncMainTipsView.setText(R.string.str_log_upload_glass_disconnected_title);
        syncSubTipsView.setText(R.string.str_log_upload_glass_disconnected_tips);
        uploadButton.setText(R.string.str_log_upload_only_app);
    }

    private void confirmCancelSync() {
        // Nothing happens unless a download runs, and the dialog opens only while an activity is
        // attached.
        if (!downloading) {
            return;
        }
        if (null != getActivity()) {
            ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
            confirmDialog.setMessage(getString(R.string.str_log_sync_cancel_confirm));
            confirmDialog.setPositiveButton(getString(R.string.str_confirm), R.style.first_choice_no_shadow);
            confirmDialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
            startFragmentForResult(R.id.request_code_cancel_sync_glass_log, confirmDialog);
        }
    }

    private void cancelLogDownload() {
        if (downloading) {
            Logger.i(TAG, "cancel download rom log");
            downloading = false;
            logDownloader.cancelDownload(downloadUrl, null);
        }
    }

    private void openMobileApConnect() {
        // Without the sync service nothing opens and the current state stays.
        if (!DefaultSyncManager.getInstance().isServiceConnected()) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.str_log_upload_by_mobile_ap));
        args.putBoolean("fragment_disable_transit_anim", true);
        startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, args);
    }

    private void showUploadFailedToast() {
        Toast.makeText(AppProperties.getInstance().getContext(), R.string.str_log_upload_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Screen states applied by setSyncState, one show method each except STATE_DEFAULT.
     */
    public enum SyncState {
        STATE_DEFAULT,
        STATE_DISCONNECT,
        STATE_UNDER_SYNC,
        STATE_SYNC_SUCCEED,
        STATE_SYNC_FAILED,
        STATE_AP_CONNECT_FAILED
    }

    /**
     * Callable run on an IO thread by startCompressLogs; it collects each entry in
     * StoragePaths.logsDir, plus the glass log when includeRomLog is set, and returns the result
     * of IOUtil.zipFiles.
     */
    private class ZipLogsTask implements Callable<Boolean> {

        private String zipPath;

        private boolean includeRomLog;

        private ZipLogsTask(String zipPath, boolean includeRomLog) {
            this.zipPath = zipPath;
            this.includeRomLog = includeRomLog;
        }

        @Override
        public Boolean call() throws Exception {
            List<String> logFilePathList = new ArrayList<>();
            try {
                File[] files = new File(StoragePaths.logsDir).listFiles();
                // listFiles returns null when the directory is missing or unreadable, leaving only
                // the glass log or an empty list.
                if (null != files) {
                    for (File file : files) {
                        logFilePathList.add(file.getAbsolutePath());
                    }
                }
                if (includeRomLog) {
                    // Rebuilt from the same directory and name the downloader was given;
                    // includeRomLog is true only once onSuccess has moved the state to
                    // STATE_SYNC_SUCCEED.
                    String romLogPath = GlassUtils.joinPath(StoragePaths.volatileCacheDir, ROM_LOG_FILE_NAME);
                    logFilePathList.add(romLogPath);
                }
                String[] paths = logFilePathList.toArray(new String[0]);
                return IOUtil.zipFiles(paths, zipPath);
            } catch (Exception e) {
                // Any failure is rethrown as an IOException, which reaches onCompressFailed on the
                // main thread.
                throw new IOException(e);
            }
        }
    }
}
