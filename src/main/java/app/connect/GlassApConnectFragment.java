/*
 * Drives the phone onto the glass device's own Wi-Fi hotspot and hands the glass address and port
 * to the parent fragment through ApConnectListener. connect() clears earlier hotspot data and then
 * takes one of three routes: it asks the user to close the phone hotspot, it enables Wi-Fi, or it
 * creates the glass hotspot. Hotspot info leads to joining that network, and readDataFromAp then
 * polls reachability until onStartTransfer can be reported. Broadcast receivers, event-bus events
 * and dialog results move the flow forward, and all of them check the shared `connecting` flag,
 * which cancelConnect clears. While the app is in the background, a step restarts MainActivity
 * with an extra that onStart checks on the activity's intent.
 */
package app.connect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.ble.exception.BleException;
import app.ble2.ErrorType;
import app.common.AppProperties;
import app.common.AppUtil;
import app.common.WifiUtil;
import app.device.GattSyncManager;
import dialog.ConfirmDialogFragment;
import app.eventbus.AppEventBus;
import app.eventbus.EventSubscribe;
import app.event.ApConnectStateEvent;
import events.GattStateEvent;
import app.fragment.AppChildFragment;
import app.holder.IntHolder;
import app.hotspot.WifiAssignManager;
import app.log.Logger;
import app.net.ReachabilityCheck;

import com.zenvevio.glass.R;
import com.zenvevio.glass.app.main.MainActivity;
import com.zenvevio.glass.common.core.DataCenter;

import glass.control.HotspotInfo;
import glass.control.HotspotInfoScene;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The parent fragment is cast to ApConnectListener in onAttach, so it has to implement that
 * interface.
 */
public class GlassApConnectFragment extends AppChildFragment
{
    private static final String TAG = "GlassApConnectFragment";

    private WifiManager wifiManager;
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver wifiStateReceiver;
    private BroadcastReceiver networkReceiver;
    /**
     * Read from the "need_switch" argument, default true. When true, the create-failed dialog also
     * offers switching to phone-hotspot mode.
     */
    private boolean needSwitchMode = true;
    /**
     * Set in onStop so that onStart runs its resume logic only after a real stop, not on the first
     * start.
     */
    private boolean wasStopped = false;
    /**
     * True from connect() until onDataRead reports success or cancelConnect/reset runs. Most
     * callbacks return early when it is false, so late results of an abandoned attempt do nothing.
     */
    private boolean connecting = false;
    /**
     * ipAddress, ssid and tcpPort are filled by onHotspotCreated and cleared by connect().
     */
    private String ipAddress;
    private int tcpPort;
    private ApConnectListener listener;
    /**
     * Wi-Fi state captured just before a receiver is registered. Handlers cancel on DISABLED only
     * when it differs from this snapshot, so the sticky broadcast that repeats the current state
     * is not taken as a change.
     */
    private int wifiState;
    private String ssid;

    /**
     * Cancels first, then shows a toast with the error description unless the code is CONNECT_ERR,
     * which stays silent.
     */
    private void showError(BleException exception)
    {
        cancelConnect(false);
        if (exception.getCode() == ErrorType.CONNECT_ERR)
        {
            return;
        }
        Toast.makeText(AppProperties.getInstance().getContext(), exception.getDescription(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes over only when the activity intent carries the flag set by handleConnectionChange and
     * the phone is now on the hotspot's ssid. Clearing the flag stops a later onStart from
     * repeating the step. Returning true keeps onStart from cancelling.
     */
    private boolean resumeIfApConnected()
    {
        if (!getActivity().getIntent().getBooleanExtra("start_sync_if_ap_connected", false)
            || wifiManager == null || TextUtils.isEmpty(ssid))
        {
            return false;
        }
        if (!ssid.equals(WifiUtil.getConnectedWifiSsid(wifiManager)))
        {
            return false;
        }
        Logger.log(TAG, "mobile connect ap by user succeed, prepare to get file list");
        getActivity().getIntent().putExtra("start_sync_if_ap_connected", false);
        onApConnected();
        return true;
    }

    /**
     * Counterpart for the flag set by handleWifiStateChange. Once Wi-Fi is on, it reports
     * onWifiEnabled(true) and continues with createHotspot.
     */
    private boolean resumeCreateApIfWifiEnabled()
    {
        if (!getActivity().getIntent().getBooleanExtra("start_create_ap_if_wifi_enabled", false)
            || wifiManager == null || !wifiManager.isWifiEnabled())
        {
            return false;
        }
        Logger.log(TAG, "enable wifi by user succeed, try to create glass ap");
        getActivity().getIntent().putExtra("start_create_ap_if_wifi_enabled", false);
        if (listener != null && connecting)
        {
            listener.onWifiEnabled(true);
        }
        createHotspot();
        return true;
    }

    /**
     * Runs on the main thread. A null result counts as failure and shows the create-failed dialog.
     * If the phone is already on this ssid, joining is skipped and the flow goes straight to
     * onApConnected. Otherwise WifiAssignManager is asked to join the open hotspot.
     */
    private void onHotspotCreated(HotspotInfo info)
    {
        if (info == null)
        {
            confirmCreateApFailed();
            return;
        }
        ipAddress = info.ip;
        ssid = info.ssid;
        tcpPort = info.tcpPort;
        Logger.log(TAG, "create glass hotspot success, ssid: " + ssid);
        if (wifiManager != null && ssid.equals(WifiUtil.getConnectedWifiSsid(wifiManager)))
        {
            onApConnected();
            return;
        }
        WifiAssignManager.connectOpenHotspot(ssid);
    }

    private void onHotspotCreateFailed(Throwable throwable)
    {
        // Every failure cancels the attempt, and only a BleException may show a toast.
        Logger.logException(TAG, "create glass hotspot failed ", throwable);
        // Every failure cancels the attempt; only a BleException may show a toast.
        if (throwable instanceof BleException)
        {
            showError((BleException) throwable);
        }
        else
        {
            cancelConnect(false);
        }
    }

    /**
     * A false result is ignored: no cancel and no retry. On success, `connecting` is cleared
     * before the listener call. From then on cancelConnect is a no-op, so the network receiver
     * started here is removed only by handleSsidChange, stopNetworkListening, reset or onDestroy.
     */
    private void onDataRead(Boolean result)
    {
        if (!result)
        {
            return;
        }
        Logger.log(TAG, "read data succeed, start to transfer");
        if (listener != null && connecting)
        {
            connecting = false;
            listener.onStartTransfer(ssid, ipAddress, tcpPort);
            registerNetworkReceiver();
        }
    }

    /**
     * Reached once RetryWithDelay stops retrying. The cancel is forced, like other cancels not
     * chosen by the user.
     */
    private void onReadDataTimeout(Throwable throwable)
    {
        Logger.log(TAG, "read data timeout, transfer canceled");
        cancelConnect(true);
    }

    /**
     * Entered when the hotspot was already joined, from the connection receiver, from an
     * ApConnectStateEvent, or from resumeIfApConnected. After a cancel it does nothing.
     */
    private void onApConnected()
    {
        if (!connecting)
        {
            return;
        }
        if (listener != null)
        {
            listener.onApReady();
        }
        readDataFromAp();
    }

    /**
     * The `connecting` check makes repeat calls harmless. It removes all three receivers, cancels
     * pending WifiAssignManager work and forgets the hotspot network. force is true for Wi-Fi
     * disabled, glass disconnected and read timeout, and false for dialog and user cancels.
     */
    private void cancelConnect(boolean force)
    {
        if (!connecting)
        {
            return;
        }
        connecting = false;
        unregisterNetworkReceiver();
        unregisterWifiStateReceiver();
        unregisterConnectionReceiver();
        WifiAssignManager.requestCancel();
        WifiAssignManager.forgetOpenHotspot(ssid);
        if (listener != null)
        {
            listener.onConnectCancelled(force);
        }
    }

    /**
     * Opens the system tethering screen by explicit component, so the user can turn off the phone
     * hotspot there.
     */
    private void openTetherSettings()
    {
        Intent intent = new Intent("/");
        ComponentName componentName = new ComponentName("com.android.settings","com.android.settings.TetherSettings");
        intent.setComponent(componentName);
        intent.setAction("android.intent.action.VIEW");
        startActivity(intent);
    }

    /**
     * This receiver gets both Wi-Fi state and network state broadcasts. Network broadcasts carry
     * no EXTRA_WIFI_STATE, so they read -1 and skip the first branch.
     */
    private void handleConnectionChange(Intent intent)
    {
        int currentState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        if (currentState != wifiState && currentState == WifiManager.WIFI_STATE_DISABLED)
        {
            Logger.log(TAG, "mobile wifi disabled, force cancel sync");
            unregisterConnectionReceiver();
            cancelConnect(true);
            return;
        }
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null ||
            networkInfo.getState() != NetworkInfo.State.CONNECTED)
        {
            return;
        }
        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        String ssid;
        if (wifiInfo == null)
        {
            ssid = WifiUtil.getConnectedWifiSsid(wifiManager);
        }
        else
        {
            ssid = wifiInfo.getSSID();
        }
        // SSIDs can be reported wrapped in double quotes, for example "\"abc\"" becomes "abc", and
        // must be unwrapped to match the hotspot ssid.
        if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\""))
        {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        // Ignores other networks, and any network while no hotspot ssid is known yet.
        if (TextUtils.isEmpty(this.ssid) || !this.ssid.equals(ssid))
        {
            return;
        }

        // Unregistering first keeps a repeated CONNECTED broadcast from running onApConnected
        // twice.
        unregisterConnectionReceiver();
        if (DataCenter.getInstance().isForeground())
        {
            onApConnected();
        }
        else
        {
            // Brings MainActivity forward with a flag. onStart then calls resumeIfApConnected to
            // finish this step.
            Intent startIntent = new Intent(AppProperties.getInstance().getContext(), MainActivity.class);
            startIntent.putExtra("start_sync_if_ap_connected", true);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startIntent);
        }
    }

    /**
     * Example: enableWifi snapshots DISABLED and registers this receiver. The sticky DISABLED
     * broadcast equals the snapshot and is ignored, and the later ENABLED broadcast creates the
     * hotspot. A change from ENABLED to DISABLED forces a cancel instead.
     */
    private void handleWifiStateChange(Intent intent)
    {
        int currentState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
        if (currentState != wifiState && currentState == WifiManager.WIFI_STATE_DISABLED)
        {
            Logger.log(TAG, "mobile wifi disabled, force cancel sync");
            unregisterWifiStateReceiver();
            cancelConnect(true);
            return;
        }
        if (currentState == WifiManager.WIFI_STATE_ENABLED)
        {
            unregisterWifiStateReceiver();
            if (DataCenter.getInstance().isForeground())
            {
                Logger.log(TAG, "auto enable wifi succeed, try to create glass ap");
                createHotspot();
            }
            else // 未回到应用内，拉起主界面进行接下来的操作
            {
                Intent startIntent = new Intent(AppProperties.getInstance().getContext(), MainActivity.class);
                startIntent.putExtra("start_create_ap_if_wifi_enabled", true);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startIntent);
            }
        }
    }

    /**
     * Active only after the transfer starts. The first connected network with a different,
     * non-empty ssid is reported once, and then the receiver removes itself.
     */
    private void handleSsidChange(Intent intent)
    {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null ||
            networkInfo.getState() != NetworkInfo.State.CONNECTED)
        {
            return;
        }
        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        if (wifiInfo == null)
        {
            return;
        }
        String newSsid = wifiInfo.getSSID();
        if (newSsid.startsWith("\"") && newSsid.endsWith("\""))
        {
            newSsid = newSsid.substring(1, newSsid.length() - 1);
        }
        if (TextUtils.isEmpty(newSsid) || newSsid.equals(ssid))
        {
            return;
        }
        unregisterNetworkReceiver();
        Logger.logFormat(TAG, "wifi from %s changed to %s", ssid, newSsid);
        if (listener != null)
        {
            listener.onSsidChanged(newSsid);
        }
    }

    /**
     * The null check keeps the receiver registered at most once. unregisterConnectionReceiver
     * nulls the field so it can be registered again.
     */
    private void registerConnectionReceiver()
    {
        if (connectionReceiver != null)
        {
            return;
        }
        connectionReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                handleConnectionChange(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(connectionReceiver, filter);
    }

    private void registerWifiStateReceiver()
    {
        if (wifiStateReceiver != null)
        {
            return;
        }
        wifiStateReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                handleWifiStateChange(intent);
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        getContext().registerReceiver(wifiStateReceiver, filter);
    }

    private void registerNetworkReceiver()
    {
        if (networkReceiver != null)
        {
            return;
        }
        networkReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                handleSsidChange(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getContext().registerReceiver(networkReceiver, filter);
    }

    /**
     * HotspotInfoScene runs on an io thread and results come back on the main thread. The
     * Subscription is not kept, so the call cannot be unsubscribed.
     */
    @SuppressLint("CheckResult")
    private void createHotspot()
    {
        Logger.log(TAG, "start create glass hotspot");
        Observable.fromCallable(new HotspotInfoScene())
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(this::onHotspotCreated, this::onHotspotCreateFailed);
    }

    /**
     * If the parent already shows a child, the attempt is dropped rather than stacking dialogs.
     * onFragmentFinish handles the answer.
     */
    private void confirmCloseMobileAp()
    {
        if (getActivity() == null)
        {
            return;
        }
        if (isParentHaveChildren())
        {
            Logger.log(TAG, "parent fragment already have a children, cancel");
            cancelConnect(false);
            return;
        }
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_try_close_ap_title));
        dialog.setPositiveButton(getString(R.string.str_try_close_ap), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_close_ap, dialog);
    }

    /**
     * Asks the user to join the ssid by hand in Wi-Fi settings. The state snapshot and the
     * connection receiver let a manual join, or Wi-Fi being turned off, be detected while the
     * dialog or settings screen is open.
     */
    private void confirmConnectAp()
    {
        if (getActivity() == null || TextUtils.isEmpty(ssid))
        {
            return;
        }
        if (isParentHaveChildren())
        {
            Logger.log(TAG, "parent fragment already have a children, cancel");
            cancelConnect(false);
            return;
        }
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_try_connect_assign_ap_tips, ssid));
        dialog.setPositiveButton(getString(R.string.str_open_setting_tips), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_connect_ap, dialog);
        wifiState = wifiManager.getWifiState();
        registerConnectionReceiver();
    }

    private void confirmCreateApFailed()
    {
        if (getActivity() == null)
        {
            return;
        }
        if (isParentHaveChildren())
        {
            Logger.log(TAG, "parent fragment already have a children, cancel");
            cancelConnect(false);
            return;
        }
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_glass_ap_create_failed_tips));
        dialog.setPositiveButton(getString(R.string.str_operate_confirm), R.style.first_choice_no_shadow);
        if (needSwitchMode)
        {
            dialog.setNegativeButton(getString(R.string.str_switch_mobile_ap_mode), R.style.another_choice_no_shadow);
            // Result code 11 marks the switch-mode button, and onFragmentFinish checks for it.
            dialog.setNegativeResultCode(11);
        }
        startFragmentForResult(this, R.id.request_code_create_ap_failed, dialog);
    }

    private void confirmEnableWifi()
    {
        if (getActivity() == null)
        {
            return;
        }
        if (isParentHaveChildren())
        {
            Logger.log(TAG, "parent fragment already have a children, cancel");
            cancelConnect(false);
            return;
        }
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setTitle(getString(R.string.str_try_enable_wifi_title));
        dialog.setPositiveButton(getString(R.string.str_open_setting_tips), R.style.first_choice_no_shadow);
        dialog.setNegativeButton(getString(R.string.str_cancel), R.style.another_choice_no_shadow);
        startFragmentForResult(this, R.id.request_code_confirm_enable_wifi, dialog);
    }

    /**
     * With no WifiManager the attempt ends quietly, without any listener call. The snapshot is
     * taken before registering so that the current state is not seen as a change. If
     * setWifiEnabled fails, the receiver stays registered, so turning Wi-Fi on through the
     * settings dialog still leads to createHotspot.
     */
    private void enableWifi()
    {
        if (wifiManager == null)
        {
            connecting = false;
            return;
        }
        wifiState = wifiManager.getWifiState();
        Logger.log(TAG, "wifi is disable now, try to enable");
        registerWifiStateReceiver();
        boolean result = wifiManager.setWifiEnabled(true);
        if (!result)
        {
            Logger.log(TAG, "auto enable wifi failed, jump to wifi setting");
            confirmEnableWifi();
        }
    }

    @SuppressLint("CheckResult")
    private void readDataFromAp()
    {
        // Nothing is read until hotspot info has filled `ipAddress`, since connect() clears it to
        // "".
        if (TextUtils.isEmpty(ipAddress))
        {
            return;
        }
        Logger.log(TAG, "mobile connect ap succeed, force cancel dialog");
        AppEventBus.getDefault().post(new IntHolder(-2));
        Logger.logFormat(TAG, "try to read data from assign ip %s", ipAddress);
        long startTimeMillis = System.currentTimeMillis();
        // Only thrown errors are retried, every 500 ms until 20000 ms after start. A false result
        // completes without retry.
        Observable.fromCallable(new ReachabilityCheck(ipAddress))
            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .retryWhen(new RetryWithDelay(startTimeMillis, 20000, 500))
            .subscribe(this::onDataRead, this::onReadDataTimeout);
    }

    /**
     * The null check makes repeat calls harmless. Clearing the field lets register run again.
     */
    private void unregisterConnectionReceiver()
    {
        if (connectionReceiver == null)
        {
            return;
        }
        getContext().unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
    }

    private void unregisterWifiStateReceiver()
    {
        if (wifiStateReceiver == null)
        {
            return;
        }
        getContext().unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = null;
    }

    private void unregisterNetworkReceiver()
    {
        if (networkReceiver == null)
        {
            return;
        }
        getContext().unregisterReceiver(networkReceiver);
        networkReceiver = null;
    }

    /**
     * Same teardown as cancelConnect, but it runs even when not connecting and does not notify the
     * listener.
     */
    public void reset()
    {
        connecting = false;
        unregisterNetworkReceiver();
        unregisterWifiStateReceiver();
        unregisterConnectionReceiver();
        WifiAssignManager.requestCancel();
        WifiAssignManager.forgetOpenHotspot(ssid);
    }

    public void connect()
    {
        if (connecting)
        {
            Logger.log(TAG, "ap is connecting");
            return;
        }
        // Hotspot data is cleared for each attempt. Checks on empty ssid/ipAddress then hold back
        // later steps until new info arrives.
        connecting = true;
        ssid = "";
        ipAddress = "";
        tcpPort = 0;
        // On Xiaomi with the phone hotspot on, the user must close it first. Both dialog answers
        // end the attempt.
        if (AppUtil.isXiaomi() &&
            WifiUtil.isWifiApEnabled(getContext()))
        {
            Logger.log(TAG, "mobile hotspot is available，request close first!");
            confirmCloseMobileAp();
            return;
        }
        // A null wifiManager also takes the enableWifi path, which just clears `connecting`.
        if (wifiManager != null && wifiManager.isWifiEnabled())
        {
            createHotspot();
        }
        else
        {
            enableWifi();
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A parent that does not implement the interface makes this cast throw. A missing parent
        // leaves listener null, and every use checks for that.
        listener = (ApConnectListener)getParentFragment();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes any receivers still registered, even after a successful transfer.
        unregisterNetworkReceiver();
        unregisterWifiStateReceiver();
        unregisterConnectionReceiver();
    }

    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle args, Bundle data)
    {
        if (requestCode == R.id.request_code_confirm_close_ap)
        {
            if (resultCode == DialogInterface.BUTTON_POSITIVE)
            {
                cancelConnect(false);
                openTetherSettings();
            }
            else
            {
                cancelConnect(false);
            }
        }
        else if (requestCode == R.id.request_code_create_ap_failed)
        {
            // The switch-mode button from confirmCreateApFailed. The attempt stays `connecting`
            // while the listener switches modes, and any other answer cancels.
            if (resultCode == 11)
            {
                if (listener != null && connecting)
                {
                    listener.onSwitchToMobileAp();
                }
            }
            else
            {
                cancelConnect(false);
            }
        }
        else if (requestCode == R.id.request_code_confirm_enable_wifi ||
            requestCode == R.id.request_code_confirm_connect_ap)
        {
            // A positive answer opens Wi-Fi settings and keeps the attempt alive, so the receiver
            // already registered can pick up the user's change. A result of 0 cancels, and other
            // codes leave the attempt running.
            if (resultCode == DialogInterface.BUTTON_POSITIVE)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            else if (resultCode == 0)
            {
                cancelConnect(false);
            }
        }
        super.onFragmentFinish(requestCode, resultCode, args, data);
    }

    @EventSubscribe(threadMode = ThreadMode.MAIN)
    public void onGattStateChanged(GattStateEvent state)
    {
        // Only a CONNECTED-to-IDLE transition counts as the glass disconnecting, and it forces a
        // cancel.
        if (state.oldState == GattSyncManager.State.STATE_CONNECTED &&
            state.newState == GattSyncManager.State.STATE_IDLE)
        {
            Logger.log(TAG, "glass disconnected");
            cancelConnect(true);
        }
    }

    @EventSubscribe(threadMode = ThreadMode.MAIN)
    public void onGlassApConnectStateChanged(ApConnectStateEvent state)
    {
        // State 273 continues with onApConnected and state 274 falls back to the manual-join
        // dialog. Other states are ignored.
        if (state.state == 273)
        {
            Logger.log(TAG, "mobile auto connect ap success, prepare to ping");
            onApConnected();
        }
        else if (state.state == 274)
        {
            Logger.log(TAG, "mobile auto connect ap overtime, show wifi setting dialog");
            confirmConnectAp();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered on every start and paired with the unregister in onStop, so bus events arrive
        // only while started.
        AppEventBus.getDefault().register(this);
        if (!wasStopped)
        {
            return;
        }
        wasStopped = false;
        if (!connecting)
        {
            return;
        }
        // Example: the user comes back from settings with Wi-Fi still off and no flag set. Both
        // resume checks return false, and the attempt is cancelled.
        if (resumeCreateApIfWifiEnabled() || resumeIfApConnected())
        {
            return;
        }
        cancelConnect(false);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        wasStopped = true;
        AppEventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The WifiManager comes from the application context. The "connect_after_created" argument
        // starts connect() as soon as the view exists.
        Context context = getContext().getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            needSwitchMode = getArguments().getBoolean("need_switch", true);
            boolean connectAfterCreated = bundle.getBoolean("connect_after_created", false);
            if (connectAfterCreated)
            {
                connect();
            }
        }
    }

    /**
     * Lets the parent stop SSID-change monitoring once the transfer is done.
     */
    public void stopNetworkListening()
    {
        unregisterNetworkReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_ap_connect_null_fragment, container, false);
    }

    /**
     * The time budget runs from the start time passed in, not from the first failure. Each error
     * before the timeout becomes a timer emission, which resubscribes the source. After the
     * timeout the error passes on. Example: a failure at 19,900 ms retries, and one at 20,100 ms
     * ends in onReadDataTimeout. retryCount is used only for logging.
     */
    private class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>>
    {
        private final long startTimeMillis;
        private final long timeoutMillis;
        private final int retryIntervalMillis;
        private int retryCount;

        public RetryWithDelay(long startTimeMillis, long timeoutMillis, int retryIntervalMillis)
        {
            this.startTimeMillis = startTimeMillis;
            this.timeoutMillis = timeoutMillis;
            this.retryIntervalMillis = retryIntervalMillis;
        }

        @Override
        public Observable<?> call(Observable<? extends Throwable> observable)
        {
            return observable.flatMap(new Func1<Throwable, Observable<?>>()
            {
                @Override
                public Observable<?> call(Throwable throwable)
                {
                    long duration = System.currentTimeMillis() - startTimeMillis;
                    if (duration < timeoutMillis)
                    {
                        Logger.logFormat(TAG, "read data failed, it will try after %s milliseconds, retry count %s", retryIntervalMillis, ++retryCount);
                        return Observable.timer(retryIntervalMillis, TimeUnit.MILLISECONDS);
                    }
                    else
                    {
                        return Observable.error(throwable);
                    }
                }
            });
        }
    }

    /**
     * onSsidChanged comes only after onStartTransfer. onConnectCancelled's flag tells a forced
     * cancel from a user cancel.
     */
    public interface ApConnectListener
    {
        void onWifiEnabled(boolean auto);
        void onSsidChanged(String newSsid);
        void onConnectCancelled(boolean force);
        void onSwitchToMobileAp();
        void onStartTransfer(String ssid, String ip, int port);
        void onApReady();
    }
}
