/*
 * Drives a share panel for a set of gallery pictures or videos passed in its arguments. Icon taps
 * either start a QQ login that opens the input panel, open a select page for result, or hand the
 * files to a system share chooser. Sending text posts a Qzone share request on the event bus, but
 * only for the QQ label, and on a mobile network it first asks for confirmation through a retry
 * dialog, with the label and text held in pendingAction and pendingArg until that dialog returns
 * OK. Progress, start and error events arrive on the main thread and update the panel's status and
 * progress; a finished event closes the panel.
 */
package com.zenvevio.glass.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import app.common.AppProperties;
import app.common.WifiUtil;
import dialog.ConfirmDialogFragment;
import app.eventbus.EventBus;
import app.eventbus.Subscribe;
import log.Logger;
import intent.IntentFactory;
import app.model.QzoneShareErrorEvent;
import app.model.QzoneShareStartEvent;
import app.model.QzoneShareRequest;
import app.model.PicShareProgressEvent;
import model.QzoneShareProgressEvent;
import qq.QqInstallRequest;
import qq.QqLoginCallback;
import qq.QqLoginRequest;
import resources.ColorResources;
import app.resources.StringResources;
import select.GallerySelectFragment;
import app.share.ShareCore;
import app.share.ShareFragment;

import java.util.ArrayList;

import org.greenrobot.eventbus.ThreadMode;

public class GalleryShareFragment extends ShareFragment {
    /**
     * Both lists are replaced in onViewCreated by the argument lists; a missing key yields null,
     * which shareMedia checks for.
     */
    private ArrayList<String> picPaths = new ArrayList<String>();
    private ArrayList<String> videoPaths = new ArrayList<String>();
    /**
     * Label and text saved by onSend so they can be replayed once the retry dialog (request code
     * 280) returns OK.
     */
    private int pendingAction;
    private String pendingArg;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Paired with the unregister call in onDestroyView; the Subscribe methods below receive
        // events only between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // VideoFragment fills share_video_paths with a single path and sets no picture list, so
        // picPaths becomes null in that case.
        Bundle bundle = getArguments();
        if (bundle != null) {
            picPaths = bundle.getStringArrayList("share_pic_paths");
            videoPaths = bundle.getStringArrayList("share_video_paths");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through onCancel, which also stops a running QQ upload, and the key is
        // consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            onCancel();
            return true;
        }
        return false;
    }

    /**
     * Reads request.installed straight after post, so it depends on a subscriber filling that flag
     * during the post call; when it is false a toast is shown and no login is requested.
     */
    private void requestQqLogin() {
        QqInstallRequest request = new QqInstallRequest();
        EventBus.getDefault().post(request);
        if (!request.installed) {
            Toast.makeText(getContext(), StringResources.qqNotInstalledMessage, Toast.LENGTH_SHORT).show();
            return;
        }

        // A successful login opens the input panel.
        QqLoginRequest loginRequest = new QqLoginRequest(getActivity(), true, new QqLoginCallback() {
            @Override
            public void onLoginSuccess(String openId, String accessToken) {
                showInputPanel();
            }
        });
        EventBus.getDefault().post(loginRequest);
    }

    private void openSelectPage() {
        // Request code 273: onFragmentFinish also closes this panel when the select page comes
        // back cancelled.
        startFragmentForResult(273, GallerySelectFragment.class, null);
    }

    /**
     * Pictures win when both lists are non-empty, so only one kind is shared at a time; when both
     * are empty or null, no chooser starts.
     */
    private void shareMedia() {
        Intent intent = null;
        if (picPaths != null && picPaths.size() > 0) {
            // 分享图片
            String chooseTitle = getResources().getString(StringResources.chooserPicTitle);
            intent = IntentFactory.buildShareIntent(chooseTitle, picPaths);
        } else if (videoPaths != null && videoPaths.size() > 0) {
            // 分享视频
            String chooseTitle = getResources().getString(StringResources.chooserVideoTitle);
            intent = IntentFactory.buildShareIntent(chooseTitle, videoPaths);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * While a QQ upload runs, the upload is cancelled and no result is set; otherwise the caller
     * gets RESULT_CANCELED. The panel closes in both cases.
     */
    @Override
    protected void onCancel() {
        // 正在进行qq分享时取消分享
        if (ShareCore.getInstance().getQqShareHelper().isUploading()) {
            ShareCore.getInstance().getQqShareHelper().cancelAll();
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onIconSelected(int labelResId) {
        // Labels other than these three are ignored.
        if (labelResId == StringResources.iconQqLabel) {
            requestQqLogin();
        } else if (labelResId == StringResources.iconSelectLabel) {
            openSelectPage();
        } else if (labelResId == StringResources.iconSendLabel) {
            shareMedia();
        }
    }

    @Override
    protected void onSend(int labelResId, String text) {
        // The request is stored before the network check so that the retry dialog's OK can replay
        // it.
        pendingAction = labelResId;
        pendingArg = text;

        // 检查当前是否为手机网络环境
        if (WifiUtil.isMobileConnected(AppProperties.getInstance().getContext())) {
            // On a mobile connection nothing is sent until the dialog returns RESULT_OK under
            // request code 280.
            showRetryDialog();
        } else {
            // 直接进行分享
            handlePendingAction(labelResId, text);
        }
    }

    /**
     * Shared by the direct path and the dialog replay; any label other than the QQ one does
     * nothing.
     */
    private void handlePendingAction(int labelResId, String text) {
        if (labelResId == StringResources.iconQqLabel) {
            startShare(text);
        }
    }

    /**
     * Picture paths go into picPaths and video paths into videoPaths.
     */
    private void startShare(String text) {
        // Both lists go into the request as they are, so either one may be null or empty.
        QzoneShareRequest request = new QzoneShareRequest(getActivity());
        request.text = text;
        request.picPaths = picPaths;
        request.videoPaths = videoPaths;

        EventBus.getDefault().post(request);
    }

    private void showRetryDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(StringResources.retryTitle));
        dialog.setPositiveButton(getString(StringResources.retryButton), ColorResources.primary);
        dialog.setNegativeButton(getString(StringResources.cancelLabel), ColorResources.accent);
        // Request code 280 is matched in onFragmentFinish.
        startFragmentForResult(280, dialog);
    }

    /**
     * Percent is current over total scaled to 100: current 3 of total 12 gives 25. Reaching finished forces
     * 100, shows a toast and closes the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getPicShareProgress(@Nullable PicShareProgressEvent event) {
        if (event == null) {
            return;
        }

        // The preparing text is set whenever progress still reads 0, which covers the first event
        // and any that report a current of 0.
        if (getProgress() == 0) {
            setStatusText(getString(StringResources.preparingPicText), false);
        }

        // 计算进度的百分比
        int progress = (int) ((event.current / (float) event.total) * 100);

        Logger.info("GalleryShareFragment", "progress now: " + getProgress() + "; progress later: " + progress);

        // 设置进度百分比
        setProgress(progress);
        // A finished event can carry any current value; the bar is still forced to 100 before the
        // panel closes.
        if (event.finished) {
            // 显示完成信息
            setProgress(100);
            setStatusText(getString(StringResources.shareDoneText), false);
            Toast.makeText(getActivity(), StringResources.shareSuccessMessage, Toast.LENGTH_LONG).show();

            /**
             * 结束对话框，进度消失
             */
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShareError(QzoneShareErrorEvent event) {
        // The panel is shown first so the error is visible even if no start event arrived; the
        // second argument is true here, unlike the false passed for normal status texts.
        showProgressPanel();
        if (!TextUtils.isEmpty(event.message)) {
            // 错误信息
            setStatusText(event.message, true);
        } else {
            // 默认提示
            setStatusText(getString(StringResources.shareErrorMessage), true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getQzoneShareStart(QzoneShareStartEvent event) {
        if (event == null) {
            return;
        }

        // Opens the progress panel that the progress handlers then fill.
        showProgressPanel();

        // 提示正在进行QQ空间分享
        setStatusText(getString(StringResources.qzoneStartText), false);
    }

    /**
     * Same flow as getPicShareProgress but for video progress events, differing only in the
     * preparing text; for example, current 6 of total 8 gives (6 / 8.0) * 100 = 75.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getVideoShareProgress(@Nullable QzoneShareProgressEvent event) {
        if (event == null) {
            return;
        }

        if (getProgress() == 0) {
            setStatusText(getString(StringResources.preparingVideoText), false);
        }

        // 计算进度的百分比
        int progress = (int) ((event.current / (float) event.total) * 100);
        Logger.info("GalleryShareFragment", "progress now: " + getProgress() + "; progress later: " + progress);

        // 设置进度百分比
        setProgress(progress);
        if (event.finished) {
            // 显示完成信息
            setProgress(100);
            setStatusText(getString(StringResources.shareDoneText), false);
            Toast.makeText(getActivity(), StringResources.shareSuccessMessage, Toast.LENGTH_LONG).show();

            /**
             * 结束对话框，进度消失
             */
            finish();
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle result) {
        // 273 is the select page and 280 the retry dialog: a cancelled select page closes this
        // panel, and an OK on the dialog replays the saved send.
        if (requestCode == 273 && resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (requestCode == 280 && resultCode == Activity.RESULT_OK) {
            handlePendingAction(pendingAction, pendingArg);
        }

        // The base class is called for every result, after the local handling.
        super.onFragmentFinish(requestCode, resultCode, args, result);
    }
}
