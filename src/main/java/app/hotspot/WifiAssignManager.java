/*
 * Runs Wi-Fi hotspot work one request at a time on the main thread. Static entry points build a
 * WifiConfiguration and post it as a message to one Handler bound to the main looper, and
 * handleMessage dispatches it to connect, forget or cancel. A connect reuses or adds the network,
 * registers a broadcast receiver, asks WifiManager to connect through a hidden method and starts a
 * 15-second timer. Whichever of the receiver, the timer or a failure comes first posts an
 * ApConnectStateEvent and tears down both the receiver and the timer, the only state shared
 * between attempts.
 */
package app.hotspot;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import app.common.AppProperties;
import app.common.WifiUtil;
import app.event.ApConnectStateEvent;
import app.eventbus.EventBus;
import app.log.Logger;

public class WifiAssignManager extends Handler {
    private static final String TAG = "WifiAssignManager";
    private Context context;
    private WifiManager wifiManager;
    /**
     * Non-null while a connect waits for its result. registerStateReceiver refuses to add a second
     * one, so a new connect made during a pending one keeps watching the first SSID.
     */
    private BroadcastReceiver wifiStateReceiver;
    /**
     * Non-null while the timeout timer runs; stopCountDown clears it so the next connect can start
     * a fresh timer.
     */
    private Subscription countDownSubscription;

    private static final int MSG_CONNECT = 1;
    private static final int MSG_FORGET_OPEN_HOTSPOT = 2;
    private static final int MSG_CANCEL_ALL = 3;

    /**
     * Seconds before onConnectTimeout decides the outcome of the attempt.
     */
    private static final int MAX_CONNECT_TIMEOUT = 15;

    private WifiAssignManager(Context context, Looper looper) {
        super(looper);
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Stops waiting on the current attempt without posting any event; the connection already
     * requested is not undone.
     */
    public static void requestCancel() {
        Handler handler = InstanceHolder.instance;
        handler.sendMessage(handler.obtainMessage(MSG_CANCEL_ALL));
    }

    public static void connectOpenHotspot(String ssid) {
        // Security 0 stores no password, and configureSecurity then selects key management NONE.
        queueConnect(ssid, null, 0);
    }

    public static void forgetOpenHotspot(String ssid) {
        // An empty name is dropped here, before anything is posted.
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        WifiConfiguration configuration = buildConfiguration(ssid, null, 0);
        Handler handler = InstanceHolder.instance;
        handler.sendMessage(handler.obtainMessage(MSG_FORGET_OPEN_HOTSPOT, configuration));
    }

    public static void queueConnect(String ssid, String password, int security) {
        WifiConfiguration configuration = buildConfiguration(ssid, password, security);
        Handler handler = InstanceHolder.instance;
        // The security level travels in arg1, so handleMessage can pass it on without storing it
        // in the configuration.
        handler.sendMessage(handler.obtainMessage(MSG_CONNECT, security, 0, configuration));
    }

    private static WifiConfiguration buildConfiguration(String ssid, String password, int security) {
        WifiConfiguration configuration = new WifiConfiguration();
        // Saved networks store SSIDs in double quotes, so Glass becomes "Glass";
        // findConfiguredNetwork compares against that form.
        configuration.SSID = "\"" + ssid + "\"";
        // A WPA hotspot (security 2) takes the password, quoted the same way, as its pre-shared
        // key; any other nonzero security stores it as WEP key slot 0.
        if (security == 2) {
            configuration.preSharedKey = "\"" + password + "\"";
        } else if (security != 0) {
            configuration.wepKeys[0] = "\"" + password + "\"";
        }
        return configuration;
    }

    private void cancelAll() {
        stopCountDown();
        unregisterStateReceiver();
    }

    @SuppressWarnings("ConstantConditions")
    private void addAndConnect(int security, WifiConfiguration configuration) {
        // With Wi-Fi off the request is dropped without posting any event.
        if (!wifiManager.isWifiEnabled() || configuration == null) {
            return;
        }
        String ssid = configuration.SSID;
        // The unquoted name is what the receiver and the timeout compare against and what events
        // carry; for example "Glass" becomes Glass. Every quote is removed, not only the outer
        // pair.
        if (ssid.startsWith("\"")) {
            ssid = ssid.replace("\"", "");
        }
        // A network that is already saved is connected by its id as it is; its stored security
        // settings are not updated from this request.
        WifiConfiguration existConfig = findConfiguredNetwork(configuration.SSID);
        if (existConfig != null) {
            Logger.info(TAG, "the hotspot (%s) with netId (%s) is already exist", ssid, existConfig.networkId);
            connectWithNetId(ssid, existConfig.networkId);
        } else {
            int netId = wifiManager.addNetwork(configureSecurity(configuration, security));
            // addNetwork reports failure as -1. That path ends the attempt at once with code 274,
            // the same code the other failure paths post.
            if (netId != -1) {
                Logger.info(TAG, "add network (%s) with netId (%s) success", ssid, netId);
                connectWithNetId(ssid, netId);
            } else {
                Logger.info(TAG, "add network (%s) failed", ssid);
                stopCountDown();
                unregisterStateReceiver();
                EventBus.getDefault().post(new ApConnectStateEvent(ssid, 274));
            }
        }
    }

    private WifiConfiguration configureSecurity(WifiConfiguration conf, int security) {
        if (conf == null) {
            return null;
        }
        // All bit sets are cleared first so only the flags for the chosen level remain; a level
        // other than 0, 1 or 2 leaves them all empty.
        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();
        if (security == 0) {
            conf.hiddenSSID = true;
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security == 1) {
            conf.hiddenSSID = true;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            conf.wepTxKeyIndex = 0;
        } else if (security == 2) {
            conf.hiddenSSID = true;
            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            conf.status = WifiConfiguration.Status.ENABLED;
        }
        return conf;
    }

    @SuppressWarnings("MissingPermission")
    @SuppressLint("PrivateApi")
    private void connectNetwork(WifiManager wifiManager, int netId) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // hidden WifiManager.connect(int, ActionListener), called by reflection
        Class<WifiManager> managerClass = WifiManager.class;
        // The listener type is hidden as well, so it is loaded by name to match the method
        // signature. Null is passed as the listener, so no callback reports the outcome; the
        // receiver and the timer do that instead.
        Class<?> listenerClass = WifiAssignManager.class.getClassLoader().loadClass("android.net.wifi.WifiManager$ActionListener");
        managerClass.getMethod("connect", int.class, listenerClass).invoke(wifiManager, netId, null);
    }

    @SuppressWarnings("MissingPermission")
    @SuppressLint("PrivateApi")
    private void forgetNetwork(WifiManager wifiManager, int netId) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // hidden WifiManager.forget(int, ActionListener), called by reflection
        Class<WifiManager> managerClass = WifiManager.class;
        // Same lookup as connectNetwork but for forget; any failure comes out as one of the
        // declared exceptions.
        Class<?> listenerClass = WifiAssignManager.class.getClassLoader().loadClass("android.net.wifi.WifiManager$ActionListener");
        managerClass.getMethod("forget", int.class, listenerClass).invoke(wifiManager, netId, null);
    }

    private WifiConfiguration findConfiguredNetwork(String ssid) {
        // Accepts either form of the name: Glass and "Glass" both search for "Glass". The first
        // exact match wins.
        if (!ssid.startsWith("\"")) {
            ssid = "\"" + ssid + "\"";
        }
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A null list is treated as having no saved networks.
        if (configuredNetworks == null) {
            return null;
        }

        for (WifiConfiguration cfg : configuredNetworks) {
            if (cfg.SSID.equals(ssid)) {
                return cfg;
            }
        }
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    private void disableAndForget(WifiConfiguration configuration) {
        if (configuration == null) {
            return;
        }
        WifiConfiguration existConfig = findConfiguredNetwork(configuration.SSID);
        if (existConfig != null) {
            Logger.info(TAG, "disable hotspot: %s", configuration.SSID);
            // The network is disabled before the forget attempt, so it stays disabled even when
            // the reflective forget throws; that exception is only logged.
            wifiManager.disableNetwork(existConfig.networkId);
            try {
                Logger.info(TAG, "try to forget hotspot %s with netId (%s)",
                        configuration.SSID, existConfig.networkId);
                forgetNetwork(wifiManager, existConfig.networkId);
            } catch (Exception e) {
                Logger.info(TAG, "forget hotspot %s throws exception", configuration.SSID);
            }
        }
    }

    private void onConnectTimeout(String ssid) {
        // The timer's own check: if the device did reach the SSID but no matching broadcast
        // arrived, the attempt still counts as a success with 273.
        String connectedWifiSsid = WifiUtil.getConnectedWifiSsid(wifiManager);
        if (ssid.equals(connectedWifiSsid)) {
            Logger.info(TAG, "try connect hotspot (%s) succeed when timeout", ssid);
            EventBus.getDefault().post(new ApConnectStateEvent(ssid, 273));
        } else {
            Logger.info(TAG, "try connect hotspot (%s) overtime", ssid);
            EventBus.getDefault().post(new ApConnectStateEvent(ssid, 274));
        }
        // Teardown runs on both outcomes so that a later connect can register a receiver and start
        // a timer afresh.
        unregisterStateReceiver();
        stopCountDown();
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the main looper, one message at a time, in the order the messages were posted.
        switch (msg.what) {
            case MSG_CONNECT:
                addAndConnect(msg.arg1, (WifiConfiguration) msg.obj);
                break;
            case MSG_FORGET_OPEN_HOTSPOT:
                disableAndForget((WifiConfiguration) msg.obj);
                break;
            case MSG_CANCEL_ALL:
                cancelAll();
                break;
            default:
                break;
        }
    }

    private void connectWithNetId(String ssid, int netId) {
        try {
            Logger.info(TAG, "start connect hotspot (%s) with netId (%s)", ssid, netId);
            // The receiver is registered before the connect call so a quick CONNECTED broadcast is
            // not missed. The timer starts only after the call returns normally.
            registerStateReceiver(ssid);
            connectNetwork(wifiManager, netId);
            startCountDown(ssid);
        } catch (Exception e) {
            Logger.info(TAG, "connect hotspot (%s) with netId (%s) throws exception", ssid, netId);
            // Any reflection failure removes the receiver just registered and reports failure with
            // 274.
            stopCountDown();
            unregisterStateReceiver();
            EventBus.getDefault().post(new ApConnectStateEvent(ssid, 274));
        }
    }

    private void registerStateReceiver(String ssid) {
        // An empty SSID never gets a receiver, so for that attempt only the timer can end it.
        if (wifiStateReceiver != null || TextUtils.isEmpty(ssid)) {
            return;
        }
        wifiStateReceiver = new WifiStateReceiver(ssid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, filter);
    }

    private void unregisterStateReceiver() {
        if (wifiStateReceiver == null) {
            return;
        }
        // Nulling the field after unregistering lets the many teardown paths call this more than
        // once without unregistering twice.
        context.unregisterReceiver(wifiStateReceiver);
        wifiStateReceiver = null;
    }

    private class WifiStateReceiver extends BroadcastReceiver {
        private String ssid;

        public WifiStateReceiver(String ssid) {
            this.ssid = ssid;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only WIFI_STATE_CHANGED carries this extra; a network-state broadcast yields the
            // default -1 and falls to the else branch.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                Logger.info(TAG, "mobile wifi disabled, connect hotspot (%s) failed", ssid);
                stopCountDown();
                unregisterStateReceiver();
                EventBus.getDefault().post(new ApConnectStateEvent(ssid, 274));
            } else {
                NetworkInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // States such as connecting are ignored, as is a connection to any other network;
                // only CONNECTED to the target name ends the attempt.
                if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                    WifiInfo connectedNetwork = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (connectedNetwork == null) {
                        return;
                    }
                    String connectedSsid = connectedNetwork.getSSID();
                    // The system reports the SSID quoted, so "Glass" is reduced to Glass before it
                    // is compared with the stored name.
                    if (connectedSsid.startsWith("\"") && connectedSsid.endsWith("\"")) {
                        connectedSsid = connectedSsid.substring(1, connectedSsid.length() - 1);
                    }
                    if (!TextUtils.isEmpty(ssid) && ssid.equals(connectedSsid)) {
                        Logger.info(TAG, "connect hotspot (%s) succeed", connectedSsid);
                        stopCountDown();
                        unregisterStateReceiver();
                        EventBus.getDefault().post(new ApConnectStateEvent(connectedSsid, 273));
                    }
                }
            }
        }
    }

    private void startCountDown(String ssid) {
        // A timer that is already running is kept, so its SSID stays the one from the first
        // pending connect.
        if (countDownSubscription != null) {
            return;
        }
        Logger.debug(TAG, "start connect count down");
        // Results are observed on the main thread, so onConnectTimeout runs on the same thread as
        // handleMessage and the receiver.
        countDownSubscription = Observable.timer(MAX_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long tick) {
                        onConnectTimeout(ssid);
                    }
                });
    }

    private void stopCountDown() {
        if (countDownSubscription != null) {
            Logger.debug(TAG, "stop connect count down");
            countDownSubscription.unsubscribe();
            countDownSubscription = null;
        }
    }

    private interface InstanceHolder {
        /**
         * Created the first time instance is used, with the application context and the main
         * looper, so every static entry point shares this one handler.
         */
        @SuppressLint("StaticFieldLeak")
        WifiAssignManager instance = new WifiAssignManager(AppProperties.getInstance().getContext(),
                Looper.getMainLooper());
    }
}
