/*
 * Base receiver that turns local broadcasts about the glass into typed callbacks for a subclass.
 * register must be called with a Context, so that LocalBroadcastManager delivers the bind, GATT
 * state, recording, system status and Wi-Fi actions; onReceive then dispatches on the action
 * string. A finished bind is unpacked in handleBindResult, which stores the bond info,
 * reconfigures the bond certificate, saves the device id and secret, and loads flags before
 * onBindCompleted. onWifiConnectState passes the glass IP address to the shared
 * MediaFileSyncManager, which then starts pending downloads.
 */
package com.zenvevio.glass.sdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.SyncData;

import app.glass.core.GlassSdk;
import app.device.GattSyncManager;
import glass.GlassLog;

import java.io.Serializable;

public abstract class GlassEventReceiver extends BroadcastReceiver {

    /**
     * 此处只需要替换老的TONOT
     */
    private String resolveGlassName(String glassName) {
        // prefer the locally stored bond device name
        String localGlassName = DefaultSyncManager.getInstance().getBondDeviceName();
        if (!TextUtils.isEmpty(localGlassName)) {
            glassName = localGlassName;
        }
        // When no bond name is stored, glassName must be non-null or replaceAll throws. Every
        // occurrence is replaced, e.g. "TONOT-01" becomes "ZENVEVIO-01".
        return glassName.replaceAll("TONOT", "ZENVEVIO");
    }

    /**
     * A missing app_result means failure and passes on app_failure_reason, itself -1 when absent.
     * Any other value, even 0, is treated as success, but it still needs both the bind info and an
     * address; without them the result is onBindFailed(-1).
     */
    private void handleBindResult(Intent data) {
        int result = data.getIntExtra("app_result", -1);
        if (result == -1) {
            int reason = data.getIntExtra("app_failure_reason", -1);
            onBindFailed(reason);
        } else {
            SyncData bindInfo = data.getParcelableExtra("app_bind_info");
            String address = data.getStringExtra("app_address");

            if (bindInfo == null || TextUtils.isEmpty(address)) {
                onBindFailed(-1);
            } else {
                GlassLog.debugFormat("GlassEventReceiver", "bind to address: %s", address);
                bindInfo.restore();
                // The address is recorded as the current device before the bond info is stored, so
                // it stays set even if storing fails below.
                GlassSdk.getSettingsStore().setCurrentDevice(address);

                String token = bindInfo.getString("token");
                String certificate = bindInfo.getString("sign");
                String friendlyName = resolveGlassName(bindInfo.getString("app_bond_glass_name"));
                String serialNo = bindInfo.getString("serial");
                boolean hasPassword = bindInfo.getBoolean("has_password", false);

                // Storing the bond and reconfiguring the certificate share one try. An exception
                // from either ends the bind with reason -1 and skips the device id, the flags and
                // onBindCompleted.
                try {
                    DefaultSyncManager.getInstance().setBondInfo(friendlyName, serialNo, address, token, certificate);
                    GlassSdk.getInstance().getBondCertificate().reconfigure(certificate);
                } catch (Exception e) {
                    GlassLog.warnWithStack("GlassEventReceiver", "bind glass failed", e);
                    onBindFailed(-1);
                    return;
                }

                // save device id and secret
                String deviceId = bindInfo.getString("deviceId");
                String deviceSecret = bindInfo.getString("deviceSecret");
                // The id and secret are saved only as a pair; if either is missing, values stored
                // earlier are left as they were.
                if (!TextUtils.isEmpty(deviceId) && !TextUtils.isEmpty(deviceSecret)) {
                    SharedPreferences.Editor editor = GlassSdk.getSettingsStore().edit();
                    editor.putString("fota_device_id", deviceId);
                    editor.putString("fota_device_secret", deviceSecret);
                    // commit writes synchronously on the receiving thread, and its boolean result
                    // is ignored.
                    editor.commit();
                }

                GlassSdk.getInstance().loadFlags(bindInfo);
                onBindCompleted(hasPassword);
            }
        }
    }

    /**
     * Registration goes through LocalBroadcastManager, so only broadcasts sent within this process
     * reach the receiver.
     */
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("receiver.appbind.finished");
        filter.addAction("receiver.appbind.needuserconfirm");

        filter.addAction("action.gatt.manager.state.changed");

        filter.addAction("action.appstatus.recording.start");
        filter.addAction("action.appstatus.recording.stop");

        filter.addAction("action.system.status");
        filter.addAction("action.wifi.connect.state");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if ("receiver.appbind.finished".equals(action)) {
            handleBindResult(intent);
        } else if ("action.gatt.manager.state.changed".equals(action)) {
            // The casts expect GattSyncManager.State values; a missing extra gives null, which is
            // passed on unchanged.
            GattSyncManager.State oldState = (GattSyncManager.State) intent.getSerializableExtra("gatt_manager_old_state");
            GattSyncManager.State newState = (GattSyncManager.State) intent.getSerializableExtra("gatt_manager_new_state");
            // Defaults to 0 when the sender gave no int parameter.
            int valueInt = intent.getIntExtra("gatt_manager_int_param", 0);

            Serializable serializable = intent.getSerializableExtra("gatt_manager_serializable_param");
            Object parcelable = intent.getParcelableExtra("gatt_manager_parcelable_param");
            // The serializable extra wins. Without it, the parcelable one is passed, which may be
            // null.
            if (serializable != null) {
                onGattStateChanged(oldState, newState, valueInt, serializable);
            } else {
                onGattStateChanged(oldState, newState, valueInt, parcelable);
            }

        } else if ("receiver.appbind.needuserconfirm".equals(action)) {
            onNeedUserConfirm();
        } else if ("action.appstatus.recording.start".equals(action)) {
            onRecordingStarted();
        } else if ("action.appstatus.recording.stop".equals(action)) {
            onRecordingStopped();
        } else if ("action.system.status".equals(action)) {
            // Both status actions carry their event under broadcast_data; a missing extra gives
            // null, which the subclass receives as is.
            GlassSystemStatusEvent event = intent.getParcelableExtra("broadcast_data");
            onSystemStatus(event);
        } else if ("action.wifi.connect.state".equals(action)) {
            GlassWifiConnectStateEvent event = intent.getParcelableExtra("broadcast_data");
            onWifiConnectState(event);
        }
    }

    /**
     * result gets the gatt_manager_int_param extra, and parcelable gets whichever extra onReceive
     * chose.
     */
    protected abstract void onGattStateChanged(GattSyncManager.State oldState, GattSyncManager.State newState, int result, Object parcelable);

    protected abstract void onBindFailed(int reason);

    /**
     * needPassword carries the has_password flag from the bind info, false when it is absent.
     */
    protected abstract void onBindCompleted(boolean needPassword);

    protected abstract void onNeedUserConfirm();

    protected abstract void onSystemStatus(GlassSystemStatusEvent event);

    protected abstract void onRecordingStarted();

    protected abstract void onRecordingStopped();

    /**
     * An override must call super so the sync manager still learns the new address; event must be
     * non-null because ipAddress is read directly.
     */
    @CallSuper
    protected void onWifiConnectState(GlassWifiConnectStateEvent event) {
        MediaFileSyncManager syncManager = GlassSdk.getSyncManager();
        syncManager.updateAddress(event.ipAddress);

    }
}
