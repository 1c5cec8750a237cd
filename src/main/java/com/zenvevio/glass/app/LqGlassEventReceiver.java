/*
 * Relays glass SDK callbacks onto the app's EventBus. GATT state changes, wifi connection info,
 * bind results, user-confirmation requests, system status and recording start/stop are each
 * reposted as events. Together with the wifi SSID, IP address and TCP port last reported, register
 * also subscribes this object, so it can answer GlassConnectionInfo events by filling the posted
 * object in place. Connecting writes the current time into DataCenter under key 288, and going
 * idle writes 0.
 */
package com.zenvevio.glass.app;

import android.content.Context;

import com.zenvevio.glass.common.core.DataCenter;
import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.sync.GlassEventReceiver;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;

import events.BindResult;
import events.GattStateEvent;
import events.GlassConnectionInfo;
import events.RecordingStartedEvent;
import events.RecordingStoppedEvent;

import app.device.GattSyncManager;

import log.Logger;

import app.holder.UserConfirmEvent;

public class LqGlassEventReceiver extends GlassEventReceiver {
    /**
     * wifiSsid and ipAddress are cleared to null when GATT goes idle, but wifiPort keeps its last
     * value.
     */
    private String wifiSsid;
    private String ipAddress;
    private int wifiPort;

    private void handleConnectionState(final GattSyncManager.State newState) {
        if (newState == GattSyncManager.State.STATE_CONNECTED) {
            // Any state other than connected or idle leaves the stored value unchanged.
            DataCenter.getOperator().putLong(288, System.currentTimeMillis());
        }

        if (newState == GattSyncManager.State.STATE_IDLE) {
            System.currentTimeMillis();
            DataCenter.getOperator().putLong(288, 0L);
            DataCenter.getOperator().putLong(288, 0L);
        }
    }

    @Override
    public void register(final Context context) {
        super.register(context);
        // Without this registration onRequestGlassIpAddress is never called, and
        // GlassConnectionInfo posts are left unanswered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onGattStateChanged(final GattSyncManager.State fromState,
                                      final GattSyncManager.State toState,
                                      final int state,
                                      final Object extra) {
        final GattStateEvent event = new GattStateEvent();
        event.oldState = fromState;
        event.newState = toState;
        event.status = state;
        event.data = extra;
        // The event is posted before the wifi fields are cleared and before DataCenter is updated.
        EventBus.getDefault().post(event);

        if (toState == GattSyncManager.State.STATE_IDLE) {
            this.wifiSsid = null;
            this.ipAddress = null;
        }

        handleConnectionState(toState);
    }

    @Override
    protected void onWifiConnectState(final GlassWifiConnectStateEvent event) {
        super.onWifiConnectState(event);

        Logger.infoFormat("LqGlassEventReceiver", "ipAddress: %s", event.ipAddress);
        // Stored before the event is reposted, so later GlassConnectionInfo requests see the new
        // address.
        this.wifiSsid = event.ssid;
        this.ipAddress = event.ipAddress;
        this.wifiPort = event.tcpChannelPort;
        EventBus.getDefault().post(event);
    }

    @Subscribe
    public void onRequestGlassIpAddress(final GlassConnectionInfo info) {
        info.ssid = this.wifiSsid;
        info.ipAddress = this.ipAddress;
        info.tcpPort = this.wifiPort;
    }

    @Override
    protected void onBindFailed(final int code) {
        // A failure always carries hasPassword false; onBindCompleted reports code 0.
        EventBus.getDefault().post(new BindResult(false, code, false));
    }

    @Override
    protected void onBindCompleted(final boolean hasPassword) {
        EventBus.getDefault().post(new BindResult(true, 0, hasPassword));
    }

    @Override
    protected void onNeedUserConfirm() {
        EventBus.getDefault().post(new UserConfirmEvent());
    }

    @Override
    protected void onSystemStatus(final GlassSystemStatusEvent event) {
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onRecordingStarted() {
        EventBus.getDefault().post(new RecordingStartedEvent());
    }

    @Override
    protected void onRecordingStopped() {
        EventBus.getDefault().post(new RecordingStoppedEvent());
    }
}
