/*
 * Base fragment for showing a live stream from the glass. startLive optionally opens a TCP channel
 * to the glass and shows a loading view with a 30-second timeout. It then starts a local RTMP
 * server through LQPlayer, asks the glass through StartRtmpLiveScene to stream to rtmpPort, and
 * switches to landscape. onRtmpStartResult starts VideoView playback on success or shows a retry
 * dialog. The LQPlayer stream callbacks post mask changes to the main-looper handler: a closed
 * stream shows the mask and disconnect dialog, and a received stream hides the mask and the
 * loading view. Every onPause calls stopLive, which reverses these steps and returns to portrait.
 */
package com.zenvevio.glass.app.livepreview;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.fragment.AppContentFragment;

import com.zenvevio.glass.R;
import com.zenvevio.glass.lqplayer.LQPlayer;
import com.zenvevio.glass.lqplayer.VideoView;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import glass.control.StartRtmpLiveScene;
import glass.control.StopRtmpLiveScene;

import dialog.ConfirmDialogFragment;

import glass.GlassUtils;

import log.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LiveDisplayBaseFragment extends AppContentFragment
        implements LQPlayer.OnLiveStatusListener {
    /**
     * Static and shared by all instances. It is passed to StartRtmpLiveScene as-is.
     */
    public static StartRtmpLiveScene.Resolution RESOLUTION = StartRtmpLiveScene.Resolution.R720Normal;
    protected VideoView videoView;
    protected RelativeLayout maskLayout;
    protected LinearLayout loadingLayout;
    /**
     * Persists across startServer calls on the same instance; each failed attempt with an
     * unhandled code moves it up by one, and it is passed to StartRtmpLiveScene so the glass
     * targets the port that was bound.
     */
    private int rtmpPort = 1935; //起始port
    /**
     * Holds the pending loading timeout, or null when none is scheduled.
     */
    protected Runnable hideRunnable = null;
    /**
     * Bound to the main looper so that posted view updates run there; stopLive clears everything
     * queued on it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private static void onRtmpStopResult(Boolean result) {
        Logger.infoFormat("LiveDisplayBaseFragment", "stop rtmp result %b", result);
    }

    private void onLoadingTimeout() {
        // Cleared first so that a later showLoading call does not try to remove a callback that
        // has already run.
        hideRunnable = null;
        loadingLayout.setVisibility(View.INVISIBLE);
        showStartFailedDialog();
    }

    private void onRtmpStartResult(Integer result) {
        Logger.infoFormat("LiveDisplayBaseFragment", "start rtmp result %d", result);
        // The result arrives on the main thread; it is ignored if the fragment is no longer
        // resumed, because onPause has already run stopLive. A result of 0 counts as success.
        if (isResumed()) {
            if (result.intValue() == 0) {
                videoView.startPlayback();
            } else {
                // The loading timeout would show the same dialog again.
                showLoading(false);
                showStartFailedDialog();
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_live_display;
    }

    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        super.onContentViewCreated(view, savedInstanceState);

        videoView = view.findViewById(R.id.live_video_view);
        maskLayout = view.findViewById(R.id.layout_mask);
        loadingLayout = view.findViewById(R.id.layout_loading);
        View back = view.findViewById(R.id.icon_back);
        back.setOnClickListener(this::onBackClick);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The stop request to the glass runs asynchronously, and the server, player, queued callbacks
     * and TCP channel are torn down right away; getActivity must be non-null here.
     */
    protected void stopLive() {
        stopRtmpPlayback();
        stopServer();
        videoView.stopPlayback();
        videoView.onPause();
        videoView.setKeepScreenOn(false);
        // A null token removes every pending runnable, including the loading timeout and any
        // queued showMask or hideMask.
        handler.removeCallbacksAndMessages(null);
        hideRunnable = null;
        stopTcpChannel();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected String getWlanAddress() {
        try {
            for (NetworkInterface intf :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String ipAddr = addr.getHostAddress();
                        if (ipAddr.startsWith("192.168") && ipAddr.indexOf(':') < 0) {
                            return ipAddr;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error("LiveDisplayBaseFragment", "can't get wlan address");
        }

        return "";
    }

    protected void onBackClick(View view) {
        finish();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    protected void startLive(String ip, int port, String name) {
        // An empty ip or invalid port only skips the TCP channel; the loading view, server and
        // stream request still proceed.
        if (!TextUtils.isEmpty(ip) && GlassUtils.isValidPort(port)) {
            startTcpChannel(ip, port);
        }
        showLoading(true);
        startServer();
        // Must follow startServer, because startServer can change rtmpPort and the glass has to
        // receive the final value.
        startRtmpPlayback(name);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    protected void showLoading(boolean show) {
        // Any earlier timeout is cancelled first, so at most one is pending at a time.
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            hideRunnable = () -> onLoadingTimeout();
            // After 30000 ms (30 s) without a showLoading(false), onLoadingTimeout hides the
            // loading view and shows the start-failed dialog.
            handler.postDelayed(hideRunnable, 30000);
        } else {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    protected void showDisconnectDialog() {
        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_rtmp_disconnect_title));

        dialog.setPositiveButton(getString(R.string.str_rtmp_disconnect_retry),
                R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_rtmp_disconnect_cancel),
                R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_rtmp_disconnect, dialog);
    }

    protected void showStartFailedDialog() {
        final ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_rtmp_start_live_failed));
        dialog.setPositiveButton(getString(R.string.str_rtmp_disconnect_retry),
                R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_rtmp_disconnect_cancel),
                R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_rtmp_start_live_failed, dialog);
    }

    @SuppressLint("CheckResult")
    protected void startRtmpPlayback(String name) {
        // The StartRtmpLiveScene call runs on an io thread, and its Integer result is delivered on
        // the main thread.
        Observable.fromCallable(new StartRtmpLiveScene(name, rtmpPort, RESOLUTION))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onRtmpStartResult(result));
    }

    protected boolean startServer() {
        // A server that is already running keeps its current port, and nothing is restarted.
        if (LQPlayer.IsServerStarted()) {
            Logger.warn("LiveDisplayBaseFragment", "check server already started port " + rtmpPort);
            return true;
        }
        // Wraps back to 1935 once increments have pushed the port beyond the valid range.
        if (65535 < rtmpPort) {
            rtmpPort = 1935;
        }
        // Up to 10 attempts are made. Code 0 and -4 return true, -3 retries the same port, and any
        // other code moves on to the next port. For example, starting at 1935 with two such other
        // failures ends bound on 1937; after ten such failures rtmpPort is left at 1945 and the
        // method returns false.
        for (int i = 0; i < 10; i++) {
            int result = LQPlayer.StartServer(rtmpPort, this);
            if (0 == result) {
                Logger.info("LiveDisplayBaseFragment", "start server success port " + rtmpPort);
                return true;
            }
            if (-4 == result) {
                Logger.warn("LiveDisplayBaseFragment", "server already started port " + rtmpPort);
                return true;
            }

            if (-3 == result) {
                Logger.errorFormat("LiveDisplayBaseFragment",
                        "start server failed get jvm error port %d retry %d", rtmpPort, i);
                continue;
            }

            Logger.errorFormat("LiveDisplayBaseFragment", "start server failed port %d code %d",
                    rtmpPort, result);
            rtmpPort++;
        }
        return false;
    }

    protected void startTcpChannel(String ip, int port) {
        Logger.infoFormat("LiveDisplayBaseFragment", "start using tcp channel of %s:%d", ip, port);
        try {
            // A real ip and port open the channel, and stopTcpChannel sends null and 0 to close
            // it.
            DefaultSyncManager.getInstance().sendRequest(ip, port);
        } catch (RemoteException e) {
            Logger.error("LiveDisplayBaseFragment", "use tcp channel failed. " + e.getMessage());
        }
    }

    public void onCloseStream(long id, String app, String name) {
        Logger.infoFormat("LiveDisplayBaseFragment", "close stream port %d id %d app %s stream %s",
                rtmpPort, id, app, name);
        // The view change is posted to the main-looper handler instead of being done directly in
        // the callback; showMask also opens the disconnect dialog.
        handler.post(() -> showMask());
    }

    @Override
    public void onPause() {
        // Each pause tears the whole session down, and onResume does not restart it.
        stopLive();
        super.onPause();
    }

    public void onReceiveStream(long id, String app, String name) {
        Logger.infoFormat("LiveDisplayBaseFragment", "receive stream port %d id %d app %s stream %s",
                rtmpPort, id, app, name);
        // hideMask also calls showLoading(false), which cancels the loading timeout.
        handler.post(() -> hideMask());
    }

    public void onRtmpClientConnected(String ip) {
        Logger.info("LiveDisplayBaseFragment", "rtmp client connected " + ip);
    }

    public void onRtmpClientError(int type, int error, String ip) {
        Logger.errorFormat("LiveDisplayBaseFragment", "rtmp client error %d %d %s", type, error, ip);
    }

    @SuppressLint("CheckResult")
    protected void stopRtmpPlayback() {
        Logger.info("LiveDisplayBaseFragment", "call stop live");
        Observable.fromCallable(new StopRtmpLiveScene())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> onRtmpStopResult(result));
    }

    protected void stopServer() {
        // StopServer is only called while LQPlayer reports the server as running, so repeated
        // stopLive calls are harmless here.
        if (LQPlayer.IsServerStarted()) {
            Logger.infoFormat("LiveDisplayBaseFragment", "stop server port %d", rtmpPort);
            LQPlayer.StopServer();
        }
    }

    protected void stopTcpChannel() {
        Logger.info("LiveDisplayBaseFragment", "stop using tcp channel");
        try {
            DefaultSyncManager.getInstance().sendRequest(null, 0);
        } catch (RemoteException e) {
            Logger.error("LiveDisplayBaseFragment", "stop using tcp channel");
        }
    }

    private void showMask() {
        maskLayout.setVisibility(View.VISIBLE);
        showDisconnectDialog();
    }

    private void hideMask() {
        // Cancelling the loading view here stops the 30-second timeout from showing the failed
        // dialog once a stream has arrived.
        showLoading(false);
        maskLayout.setVisibility(View.INVISIBLE);
    }
}
