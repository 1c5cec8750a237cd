/*
 * Implements the base live flow on top of a LiveStreamer. requestChannel starts a channel with the
 * typed description, and onPushUrlReady stores the push URL and queues the access point
 * connection. onLiveFailed retries up to five times before showing a toast. A success toast
 * appears only on the first connection after each channel request, and that flag is kept in saved
 * state.
 */
package app.calriza;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevio.glass.R;
import app.common.WifiUtil;
import app.connect.MobileApConnectFragment;
import app.live.LiveStreamer;
import com.zenvevio.glass.app.prefs.AppPrefs;
import com.zenvevio.glass.logging.Logger;

public final class QZoneLiveFragment extends BaseCalriZaFragment implements LiveStreamer.LiveListener {

    private void showCreateChannelFailed() {
        loadingLayout.setVisibility(View.INVISIBLE);
        describeLayout.setVisibility(View.VISIBLE);
        int text = WifiUtil.isNetworkAvailable(getContext()) ? R.string.str_qzone_live_create_channel_failed : R.string.str_qzone_live_create_channel_failed_net_unavailable;
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }

    private int retryCount;
    private boolean firstConnected = true;

    @Override
    public void onLiveFailed() {
        Logger.error(TAG, "start qzone live failed retry %d", retryCount);
        // retryCount starts at 0, so up to five extra requests follow the first. After that, the
        // failure toast is shown one second later.
        if (maxRetryCount > retryCount) {
            ++retryCount;
            requestChannel();
        } else {
            handler.postDelayed(this::showCreateChannelFailed, 1000);
        }
    }

    public void onStartButtonClick(View view) {
        // Reset on each click, so every start gets a fresh retry budget.
        retryCount = 0;
        super.startLive();
    }

    @Override
    public void onRtmpClientConnected(String url) {
        super.onRtmpClientConnected(url);
        handler.post(this::showStartSuccessToast);
    }

    private void showStartSuccessToast() {
        // requestChannel sets this true and the first toast sets it false, so later reconnects
        // show no toast.
        if (firstConnected) {
            Toast.makeText(getContext(), R.string.str_qzone_live_success, Toast.LENGTH_LONG).show();
        }
        firstConnected = false;
    }

    private static final String TAG = "QZoneLiveFragment";

    private LiveStreamer channelController;
    protected TextView noticeView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (null == savedInstanceState) {
            // LiveStreamer gets true only when saved state holds a nonempty publish URL, which the
            // base saves only while live.
            channelController = new LiveStreamer(false);
        } else {
            String url = savedInstanceState.getString("mPublishUrl", "");
            channelController = new LiveStreamer(!TextUtils.isEmpty(url));
            firstConnected = savedInstanceState.getBoolean("mFirstConnected", true);
        }

        noticeView = view.findViewById(R.id.live_notice);

        super.onViewCreated(view, savedInstanceState);

        noticeView.setVisibility(View.VISIBLE);
        noticeView.setText(R.string.str_qzone_live_notice);
        describeEdit.setHint(R.string.str_qzone_live_edit_describe_hint);

        startButton.setOnClickListener(this::onStartButtonClick);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mFirstConnected", firstConnected);
    }

    @Override
    public void onPushUrlReady(String url) {
        Logger.debug(TAG, "start qzone live success " + url);
        // A newer URL replaces any queued start. While a child fragment is shown, the task waits
        // until the base posts it after the stop dialog is cancelled.
        if (null != pendingStartTask) {
            handler.removeCallbacks(pendingStartTask);
        }
        publishUrl = url;
        pendingStartTask = () -> connectApAfterStart(url);
        if (!hasChildFragment()) {
            handler.post(pendingStartTask);
        }
    }

    @Override
    protected boolean isFirstLive() {
        // Reading also clears the stored flag, so only the very first call returns true and shows
        // the intro dialog.
        boolean first = AppPrefs.getBoolean("app_first_qzone_live", true);
        if (first) {
            AppPrefs.putBoolean("app_first_qzone_live", false);
        }
        return first;
    }

    @Override
    protected void stopPublish() {
        channelController.stopLive();
    }

    private void connectApAfterStart(String url) {
        pendingStartTask = null;
        // Checks the stored publishUrl, not the argument. The connect screen's result continues in
        // the base's onFragmentFinish, which starts publishing.
        if (TextUtils.isEmpty(publishUrl)) {
            Logger.warn(TAG, "start qzone live success url null");
            return;
        }
        Logger.info(TAG, "start qzone live success %s, connect ap", url);
        loadingLayout.setVisibility(View.INVISIBLE);

        Bundle args = new Bundle();
        args.putBoolean("fragment_disable_transit_anim", true);
        startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, args);

        videoView.setKeepScreenOn(true);
        videoView.onResume();
    }

    private static final int maxRetryCount = 5;

    @Override
    protected void requestChannel() {
        // Set again so the next connection shows the success toast.
        firstConnected = true;
        String describe = describeEdit.getText().toString();
        if (TextUtils.isEmpty(describe)) {
            // An empty description falls back to the hint text.
            describe = getString(R.string.str_qzone_live_edit_describe_hint);
        }
        channelController.startLive(describe, this);
    }

    @Override
    protected boolean isLiving() {
        return channelController.isLive();
    }
}
