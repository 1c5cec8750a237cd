/*
 * Drives a live publish screen. The user types a description of at most 100 units, then startLive
 * asks the subclass for a channel. Once a publish URL exists and the access point connection
 * returns an address, startLive(ip, port, pipUrl) starts the local server, the RTMP playback of
 * pipUrl and the native publish. Confirm dialogs send their results back through onFragmentFinish
 * by request code, which retries, reconnects or finishes. publishState tracks the publish attempt
 * and is saved with publishUrl, so a recreated fragment can resume publishing. The Wi-Fi lock, the
 * wake lock and the main-looper handler that runs the background keep-alive task are static, so
 * all instances share them.
 */
package app.calriza;

import dialog.ConfirmDialogFragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import glass.GlassUtils;
import com.zenvevio.glass.R;
import app.common.AppProperties;
import app.common.AppUtil;
import app.common.WifiUtil;
import app.connect.MobileApConnectFragment;
import com.zenvevio.glass.app.livepreview.LiveDisplayBaseFragment;
import com.zenvevio.glass.lqplayer.LQPlayer;
import com.zenvevio.glass.logging.Logger;

/**
 * Overwrite the required interfaces to start your own live stream
 */
public abstract class BaseCalriZaFragment extends LiveDisplayBaseFragment {

    /**
     * Lets startLive choose between showing the confirm dialog first and requesting the channel at
     * once.
     */
    protected abstract boolean isFirstLive();

    protected abstract void requestChannel();

    /**
     * Controls the stop confirmation on back, whether publish state is saved, the retry after the
     * settings screen, and whether finish calls stopPublish.
     */
    protected abstract boolean isLiving();

    protected abstract void stopPublish();

    /**
     * Static, so every instance posts to and clears the same queue; in this class it carries only
     * the keep-alive task.
     */
    private static Handler keepAliveHandler = new Handler(Looper.getMainLooper());
    /**
     * Both locks are created once in onViewCreated, acquired on each new view, and released and
     * nulled in finish.
     */
    private static WifiManager.WifiLock wifiLock = null;
    private static PowerManager.WakeLock wakeLock = null;

    // limits the description to 100 units, ASCII chars count one unit, others two; the replaced
    // range descStart to descEnd (a selection or composing text) counts none
    private static CharSequence filterDescribeInput(CharSequence source, int start, int end, Spanned desc, int descStart, int descEnd) {
        int allow = 100;
        int units = 0;
        int i;
        // The loop stops once the running count passes the limit, which leaves i one past the
        // character that pushed it over.
        for (i = 0; allow >= units && i < desc.length(); i++) {
            char ch = desc.charAt(i);
            int charSize = (descStart <= i && i < descEnd) ? 0 : (0x80 > ch) ? 1 : 2;
            units += charSize;
        }
        if (allow < units) {
            return desc.subSequence(0, i - 1);
        }

        int j;
        for (j = 0; allow >= units && j < source.length(); j++) {
            char ch = source.charAt(j);
            int charSize = (0x80 > ch) ? 1 : 2;
            units += charSize;
        }
        // With 98 units already present and source "abc", units reach 99, 100 and 101, so the loop
        // stops at j = 3 and "ab" is kept. With 99 units and a non-ASCII first char, units reach
        // 101 at j = 1, so nothing is kept.
        return source.subSequence(0, allow < units ? j - 1 : j);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The URL and state are stored only while isLiving reports true, so onViewCreated resumes
        // publishing only for a live session.
        String describe = describeEdit.getText().toString();
        outState.putString("describe", TextUtils.isEmpty(describe) ? "" : describe);
        if (!TextUtils.isEmpty(publishUrl) && isLiving()) {
            outState.putString("mPublishUrl", publishUrl);
            outState.putInt("mPublishStatus", publishState);
        }
    }

    private String[] splitPublishUrl() {
        String[] parts = publishUrl.split("/+");
        String[] ipPort = parts[1].split(":");
        String port = 1 < ipPort.length ? ipPort[1] : "1935";
        return new String[] { ipPort[0], port, parts[2], parts[3] };
    }

    private void publishStream() {
        // With no connection, OK in the dialog opens the data settings screen; returning from it
        // reaches onActivityResult, which calls publishStream again.
        if (!WifiUtil.isMobileConnected(getContext()) && !WifiUtil.isWifiConnected(getContext())) {
            showMobileDataDialog();
        } else {
            Logger.debug(TAG, "publish stream " + publishUrl);
            String[] parts = splitPublishUrl();
            // Height keeps 16:9 by integer division, e.g. width 1280 gives 720. The state is set
            // before the native call, so a save during the attempt records PS_PUBLISHING.
            int width = RESOLUTION.getWidth();
            publishState = PS_PUBLISHING;
            // The native player relays the received stream and reports on the server's listener.
            LQPlayer.PublishStream(width, width * 9 / 16, 30, "rtmp://" + parts[0] + ":" + parts[1],
                    2000000, parts[2], parts[3]);
        }
    }

    private void showMobileDataDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_base_live_open_mobile_data_traffic));
        dialog.setPositiveButton(getString(R.string.str_base_live_open_mobile_data_traffic_ok), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_base_live_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_base_live_open_mobile_data_traffic, dialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 19351 is the request code used to open the roaming settings in onFragmentFinish. The
        // result code is ignored, so publishing is retried whenever the user returns while still
        // live.
        if (19351 == requestCode) {
            Logger.info(TAG, "open mobile data traffic, isLiving %b", isLiving());
            if (isLiving()) {
                publishStream();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "destroy called");
        super.onDestroy();
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_live_base_publish_display;
    }

    private void showStopDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_base_live_stop_confirm));
        dialog.setPositiveButton(getString(R.string.str_base_live_stop_ok), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_base_live_stop_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_stop_base_live_publish, dialog);
    }

    @Override
    protected void onBackClick(View view) {
        // While live, leaving needs confirmation; OK in that dialog leads to finish, which stops
        // publishing.
        if (isLiving()) {
            showStopDialog();
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the screen does not close before the user
        // confirms.
        if (KeyEvent.KEYCODE_BACK == keyCode && isLiving()) {
            showStopDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Subclasses set this once a channel is ready. While it is empty, startLive(ip, port, pipUrl)
     * only opens the TCP channel. finish clears it after stopping a live publish.
     */
    protected String publishUrl;
    protected Button startButton;
    protected EditText describeEdit;
    protected FrameLayout describeLayout;
    protected TextView describeMaxView;

    @Override
    protected void onContentViewCreated(View displayView, Bundle savedInstanceState) {
        super.onContentViewCreated(displayView, savedInstanceState);

        describeEdit = displayView.findViewById(R.id.edit_live_describe);
        startButton = displayView.findViewById(R.id.start_live);
        describeLayout = displayView.findViewById(R.id.live_describe);
        describeMaxView = displayView.findViewById(R.id.live_describe_max);
    }

    public void startLive() {
        AppUtil.hideSoftKeyboard(getActivity(), describeEdit);

        // Each attempt starts from no state. OK in the first-live dialog continues at
        // requestChannel through onFragmentFinish.
        publishState = PS_NONE;
        if (isFirstLive()) {
            ConfirmDialogFragment dialog = new ConfirmDialogFragment();
            dialog.setMessage(getString(R.string.str_base_open_mobile_title));
            dialog.setPositiveButton(getString(R.string.str_base_open_mobile_ok), R.style.first_choice_no_shadow);
            dialog.setNegativeButton(getString(R.string.str_base_open_mobile_cancel), R.style.another_choice_no_shadow);
            startFragmentForResult(R.id.request_code_start_base_live_publish, dialog);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            describeLayout.setVisibility(View.INVISIBLE);
            requestChannel();
        }
    }

    /**
     * Non-null while a publish-failed dialog is queued or showing, so repeated client errors show
     * a single dialog. It is cleared when that dialog returns or in stopLive.
     */
    protected Runnable pendingErrorTask = null;
    /**
     * Subclasses set this. It is posted again when the user cancels the stop dialog and dropped in
     * stopLive.
     */
    protected Runnable pendingStartTask = null;

    /**
     * After a restore, PS_PUBLISHING and PS_PUBLISH_ERROR restart the publish and
     * PS_PUBLISH_CONNECTED only hides the input. PS_NONE changes nothing.
     */
    private static final int PS_NONE = 0;
    private static final int PS_PUBLISHING = 1;
    private static final int PS_PUBLISH_CONNECTED = 2;
    private static final int PS_PUBLISH_ERROR = 3;

    protected int publishState = PS_NONE;

    // periodically wakes up the device screen while publishing in the background
    private void scheduleKeepAlive() {
        // Only a connected publish gets the task. Clearing the shared handler first keeps at most
        // one keep-alive chain queued.
        if (PS_PUBLISH_CONNECTED == publishState) {
            keepAliveHandler.removeCallbacksAndMessages(null);
            Runnable keepAliveTask = new Runnable() {
                @Override
                public void run() {
                    Context context = AppProperties.getInstance().getContext();

                    // send keep alive notify
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // This is the same id that cancelKeepAlive uses, so each run replaces the
                    // previous notification and cancelling removes it.
                    int id = 19351;
                    if (null != nm) {
                        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                        nm.notify(id,
                                nb.setContentTitle(context.getString(R.string.str_base_live_notify_wakeup_screen))
                                    .setPriority(NotificationCompat.PRIORITY_MAX)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .build());
                    } else {
                        Logger.severe(TAG, "send keep alive notify but notification manager null");
                    }

                    // briefly turn on the screen, then repeat every minute
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    if (null != pm) {
                        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                        // Inside run, this is the Runnable itself, so the postDelayed below
                        // reschedules the same task.
                        PowerManager.WakeLock wl = pm.newWakeLock(flags, "bright:" + this);
                        // The lock is acquired with a 1000 ms timeout and released at once.
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                        wl.acquire(1000);
                        wl.release();
                        // The task repeats only when a power manager was found; otherwise the
                        // chain ends after this run.
                        keepAliveHandler.postDelayed(this, 60000);
                    } else {
                        Logger.severe(TAG, "wake up screen but power manager null");
                    }
                }
            };
            // The first run comes 10 seconds after scheduling, then every 60 seconds until the
            // handler is cleared.
            keepAliveHandler.postDelayed(keepAliveTask, 10000);
        }
    }

    private void cancelKeepAlive() {
        // Clearing the static handler also stops a chain that another instance started.
        keepAliveHandler.removeCallbacksAndMessages(null);
        NotificationManager nm = (NotificationManager) AppProperties.getInstance().getContext().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 19351;
        if (null != nm) {
            nm.cancel(id);
        } else {
            Logger.severe(TAG, "remove notify but notification manager null");
        }
    }

    private void showPublishFailedDialog(int errorCode) {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        // Error code 1 picks the publish-failed text and any other code the disconnect text. OK
        // publishes again; any other result finishes.
        dialog.setMessage(getString(1 == errorCode ?
                R.string.str_base_live_publish_stream_failed :
                R.string.str_rtmp_disconnect_title));
        dialog.setPositiveButton(getString(R.string.str_base_live_publish_stream_failed_ok), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_base_live_publish_stream_failed_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_base_live_publish_stream_failed, dialog);
    }

    /**
     * In this dialog and the start-failed one, OK reopens MobileApConnectFragment and cancel
     * finishes, as handled in onFragmentFinish.
     */
    @Override
    protected void showDisconnectDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_rtmp_disconnect_title));
        dialog.setPositiveButton(getString(R.string.str_rtmp_disconnect_retry), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_base_live_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_rtmp_disconnect, dialog);
    }

    @Override
    protected void showStartFailedDialog() {
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setMessage(getString(R.string.str_rtmp_start_live_failed));
        dialog.setPositiveButton(getString(R.string.str_rtmp_disconnect_retry), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_base_live_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(R.id.request_code_rtmp_start_live_failed, dialog);
    }

    @Override
    protected void startLive(String tcpServerIp, int port, String pipUrl) {
        // An empty address or the port -1 that onFragmentFinish supplies when values are missing
        // skips only the TCP channel.
        if (!TextUtils.isEmpty(tcpServerIp) && GlassUtils.isValidPort(port)) {
            startTcpChannel(tcpServerIp, port);
        }
        if (TextUtils.isEmpty(publishUrl)) {
            Logger.warn(TAG, "publish url empty");
            return;
        }
        showLoading(true);

        // The server starts first, then playback, then the publish, whose connect or error
        // callbacks update publishState.
        startServer();
        startRtmpPlayback(pipUrl);
        publishStream();
    }

    @Override
    public void finish() {
        Logger.info(TAG, "finish called %b", isLiving());
        cancelKeepAlive();
        // The locks are static, so they are nulled after release and the next onViewCreated
        // creates them again.
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        if (null != wakeLock && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        // Publishing stops and the URL is cleared only while live, before playback and the server
        // are torn down.
        if (isLiving()) {
            stopPublish();
            publishUrl = "";
        }
        stopRtmpPlayback();
        stopServer();
        AppUtil.hideSoftKeyboard(getActivity(), describeEdit);
        super.finish();
    }

    @Override
    protected void stopLive() {
        videoView.stopPlayback();
        videoView.onPause();
        videoView.setKeepScreenOn(false);

        // Clearing the handler drops any queued error or start task. The fields are nulled to
        // match, so a later error can post a new dialog.
        handler.removeCallbacksAndMessages(null);
        hideRunnable = null;
        pendingErrorTask = null;
        pendingStartTask = null;

        stopTcpChannel();
        // If the native server keeps running after the view stops, the device is kept awake.
        // scheduleKeepAlive still does nothing unless the publish is connected.
        if (LQPlayer.IsServerStarted()) {
            scheduleKeepAlive();
        } else {
            cancelKeepAlive();
        }
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle params, Bundle resultData) {
        // The connect screen's result supplies the TCP address and port; getWlanAddress gives the
        // playback URL.
        if (R.id.request_code_connect_mobile_ap == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                String tcpServerIp = resultData.getString("ip_address",  "");
                int tcpServerPort = resultData.getInt("tcp_channel_port", -1);
                startLive(tcpServerIp, tcpServerPort, getWlanAddress());
            } else if (Activity.RESULT_CANCELED == resultCode) {
                finish();
            }
        } else if (R.id.request_code_rtmp_disconnect == requestCode
                || R.id.request_code_rtmp_start_live_failed == requestCode) {
            // Retry reopens the connect screen without the transition animation; cancel ends the
            // screen.
            if (Activity.RESULT_OK == resultCode) {
                Bundle args = new Bundle();
                args.putBoolean("fragment_disable_transit_anim", true);
                startFragmentForResult(R.id.request_code_connect_mobile_ap, MobileApConnectFragment.class, args);
            } else if (Activity.RESULT_CANCELED == resultCode) {
                finish();
            }
        } else if (R.id.request_code_start_base_live_publish == requestCode) {
            // This handles the first-live dialog: OK hides the input and requests the channel,
            // cancel shows the input again.
            if (Activity.RESULT_OK == resultCode) {
                showLoading(true);
                describeLayout.setVisibility(View.INVISIBLE);

                requestChannel();
            } else if (Activity.RESULT_CANCELED == resultCode) {
                describeLayout.setVisibility(View.VISIBLE);
            }
        } else if (R.id.request_code_stop_base_live_publish == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                finish();
            } else if (Activity.RESULT_CANCELED == resultCode && null != pendingStartTask) {
                handler.post(pendingStartTask);
            }
        } else if (R.id.request_code_base_live_publish_stream_failed == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                publishStream();
            } else {
                finish();
            }
            // Cleared in both cases, so the next client error can show a new dialog.
            pendingErrorTask = null;
        } else if (R.id.request_code_base_live_open_mobile_data_traffic == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The return from the roaming settings screen lands in onActivityResult with code
                // 19351.
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivityForResult(intent, 19351);
            } else {
                finish();
            }
        }
        super.onFragmentFinish(requestCode, resultCode, params, resultData);
    }

    @Override
    public void onRtmpClientConnected(String url) {
        // Keep-alive starts here only when the fragment is not resumed; otherwise stopLive starts
        // it later, and onResume cancels it.
        publishState = PS_PUBLISH_CONNECTED;
        if (!isResumed()) {
            scheduleKeepAlive();
        }
    }

    @Override
    public void onRtmpClientError(int errorCode, int resultCode, String url) {
        publishState = PS_PUBLISH_ERROR;
        // Errors that arrive while a dialog task is pending only update publishState.
        if (null == pendingErrorTask) {
            cancelKeepAlive();
            Logger.error(TAG, "publish client error %d %d", errorCode, resultCode);

            pendingErrorTask = () -> showPublishFailedDialog(errorCode);
            handler.post(pendingErrorTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming to the foreground stops keep-alive and removes its notification. Playback resumes
        // only while live and while the server is still up.
        cancelKeepAlive();
        videoView.onResume();
        if (isLiving() && LQPlayer.IsServerStarted()) {
            videoView.setKeepScreenOn(true);
            videoView.startPlayback();
        }
    }

    private static final String TAG = "CalriZaFragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The filter covers every change, including the restored text that setText applies below.
        InputFilter describeFilter = (source, start, end, desc, descStart, descEnd) ->
                filterDescribeInput(source, start, end, desc, descStart, descEnd);
        describeEdit.setFilters(new InputFilter[] { describeFilter });
        describeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String description = editable.toString();
                int charCount = 0;
                // This uses the same weights as the filter but without the replaced range, so
                // "ab中" counts 4 and the view shows 96 remaining.
                for (int i = 0; i < description.length(); i++) {
                    char ch = description.charAt(i);
                    int charSize = (0x80 > ch) ? 1 : 2;
                    charCount += charSize;
                }
                describeMaxView.setText(String.format(getString(R.string.str_base_live_edit_describe_max), 100 - charCount));
            }
        });
        // The view shows 100 before any text is entered; a restored description triggers the
        // watcher, which updates it.
        describeMaxView.setText(String.format(getString(R.string.str_base_live_edit_describe_max), 100));

        // The static lock is created once and reused; later views only acquire it again.
        if (null == wifiLock) {
            Context context = AppProperties.getInstance().getContext().getApplicationContext();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                // Not counted, so the one release in finish frees it however often it was acquired.
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            } else {
                Logger.warn(TAG, "create wifi lock but wifi manager null");
            }
        } else {
            wifiLock.acquire();
        }

        if (null == wakeLock) {
            Context context = AppProperties.getInstance().getContext().getApplicationContext();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (null != pm) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":" + this);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            } else {
                Logger.warn(TAG, "create wake lock but power manager null");
            }
        } else {
            wakeLock.acquire();
        }

        // A fresh start has nothing to restore.
        if (null == savedInstanceState) {
            return;
        }
        String describe = savedInstanceState.getString("describe", "");
        if (!TextUtils.isEmpty(describe)) {
            describeEdit.setText(describe);
        }
        publishUrl = savedInstanceState.getString("mPublishUrl", "");
        // With no saved URL the fragment was not live, so publishState keeps its value.
        if (TextUtils.isEmpty(publishUrl)) {
            return;
        }
        publishState = savedInstanceState.getInt("mPublishStatus", 0);
        // A connected publish only hides the input and the mask; a publishing or failed one starts
        // again with the saved URL.
        if (PS_PUBLISH_CONNECTED == publishState) {
            describeLayout.setVisibility(View.INVISIBLE);
            maskLayout.setVisibility(View.INVISIBLE);
        } else if (PS_PUBLISH_ERROR == publishState || PS_PUBLISHING == publishState) {
            describeLayout.setVisibility(View.INVISIBLE);
            maskLayout.setVisibility(View.INVISIBLE);

            publishStream();
        }
    }
}
