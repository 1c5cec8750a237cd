/*
 * Checks that LqGlassEventReceiver turns a local GATT state broadcast into a GattStateEvent on the
 * app event bus, keeps a value under DataCenter key 288 while connected, and answers
 * GlassConnectionInfo posts. Broadcasts are sent synchronously and asserted straight after, so
 * every step must complete during the send or post on the test's own thread.
 */
package com.zenvevio.glass.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvevio.glass.common.core.DataCenter;

import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.device.GattSyncManager;
import app.eventbus.AppEventBus;
import app.eventbus.EventBus;
import app.eventbus.EventSubscriber;
import events.GattStateEvent;
import events.GlassConnectionInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LqGlassEventReceiverTest {

    /**
     * Keeps only the latest GattStateEvent it receives, so each assertion sees the event from the
     * broadcast just sent.
     */
    public static class GattReader {
        GattStateEvent last;

        @EventSubscriber(threadMode = ThreadMode.MAIN)
        public void onGattStateChanged(GattStateEvent event) {
            last = event;
        }
    }

    /**
     * Builds the broadcast with the action and extra keys the receiver reads; sendBroadcastSync
     * delivers it before returning.
     */
    private static void sendGattState(Context context, GattSyncManager.State from, GattSyncManager.State to) {
        Intent intent = new Intent("action.gatt.manager.state.changed");
        intent.putExtra("gatt_manager_old_state", from);
        intent.putExtra("gatt_manager_new_state", to);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    @Test
    public void gattBroadcastReachesBusReadersAndConnectTimeIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // DataCenter is set up before any broadcast, since handling the connected state writes to
        // it.
        DataCenter.getInstance().init(context);
        LqGlassEventReceiver receiver = new LqGlassEventReceiver();
        receiver.register(context);
        GattReader reader = new GattReader();
        AppEventBus.getDefault().register(reader);

        sendGattState(context, GattSyncManager.State.STATE_BINDING, GattSyncManager.State.STATE_CONNECTED);
        assertEquals(GattSyncManager.State.STATE_BINDING, reader.last.oldState);
        assertEquals(GattSyncManager.State.STATE_CONNECTED, reader.last.newState);
        // With the default 0, any positive value shows that the connect wrote one.
        assertTrue(DataCenter.getOperator().getLong(288, 0L) > 0L);

        sendGattState(context, GattSyncManager.State.STATE_CONNECTED, GattSyncManager.State.STATE_IDLE);
        assertEquals(GattSyncManager.State.STATE_IDLE, reader.last.newState);
        // Reading with default -1 tells a stored 0 apart from a missing entry.
        assertEquals(0L, DataCenter.getOperator().getLong(288, -1L));

        // Answered during the post; no Wi-Fi state is known after the link went idle.
        GlassConnectionInfo info = new GlassConnectionInfo();
        info.ssid = "stale";
        AppEventBus.getInstance().post(info);
        assertNull(info.ssid);
        EventBus.getDefault().unregister(reader);
        EventBus.getDefault().unregister(receiver);
    }
}
