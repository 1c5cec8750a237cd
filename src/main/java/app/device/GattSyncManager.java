/*
 * Runs the phone-side session with a BLE device through a message-driven state machine. Public
 * calls such as bind, connect and disconnect post Actions to one handler thread. handleAction
 * applies the transition table, broadcasts the change, and then dispatchState runs the step for
 * the new state. The normal path is open link, bind the notify characteristic, build a
 * SequenceChannel, and replay the stored follow-up action (bind or connect). After that, incoming
 * packets either drive core handshake replies or are routed to the registered module proxies.
 * Outgoing SyncData may arrive in chunks, which are reassembled per module before sending.
 */
package app.device;

import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import com.zenvevio.glass.sdk.framework.IModuleCallback;
import com.zenvevio.glass.sdk.framework.ISyncService;
import com.zenvevio.glass.sdk.framework.SyncData;
import com.zenvevio.glass.sdk.framework.ThirdPartyModuleProxy;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.ble.callback.BleConnectionCallback;
import app.ble.callback.BleDataCallback;
import app.ble.connect.BleLoopConnector;
import app.ble.connect.SyncBuffer;
import app.ble.exception.BleException;
import app.channel.ByteDataSink;
import app.channel.ChannelStatusListener;
import app.ble2.GattProperty;
import app.glass.core.GlassSdk;
import glass.GlassLog;
import glass.TaskStateMachine;
import res.AppStrings;
import connection.BleConnection;
import connection.GattChannelConfig;

/**
 * Also acts as the handler's callback, so every state change runs on the single
 * "gatt_sync_thread".
 */
public class GattSyncManager extends ISyncService.SyncServiceStub implements Handler.Callback {

    private static final String TAG = "GattSyncManager";

    /**
     * Action and extra keys for the local broadcast sent on each accepted state transition.
     */
    private static final String ACTION_GATT_MANAGER_STATE_CHANGED = "action.gatt.manager.state.changed";
    private static final String KEY_OLD_STATE = "gatt_manager_old_state";
    private static final String KEY_NEW_STATE = "gatt_manager_new_state";
    private static final String KEY_SERIAL_PARAM = "gatt_manager_serializable_param";
    private static final String KEY_PARCEL_PARAM = "gatt_manager_parcelable_param";
    private static final String KEY_INTEGER_PARAM = "gatt_manager_int_param";

    /**
     * Heartbeat period in milliseconds. The no-response timeout is twice this value.
     */
    private static final int HEARTBEAT_INTERVAL = 3000;

    /**
     * Characteristic used both for the notify binding in bindChannel and for the SequenceChannel.
     */
    private static final String CHANNEL_CHARACTERISTIC = "1FABD91D-5521-4B6D-B0C8-7B3C0B18577D";

    /**
     * Fallback service UUID. findServiceUuid also accepts its fully byte-reversed form.
     */
    private static final String DEFAULT_SERVICE = "CE9ECF03-D64B-4586-A405-50D0F4FABC86";

    /**
     * Ordinals are stored as ints in TaskStateMachine, so State.values()[getState()] only works
     * while the machine holds State ordinals.
     */
    public enum State {
        STATE_IDLE,
        STATE_CREATING_CHANNEL,
        STATE_CHANNEL_CREATED,
        STATE_BINDING_CHANNEL,
        STATE_CHANNEL_BOND,
        STATE_BINDING,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_BIND_FAILED
    }

    /**
     * Inputs to the state machine. Messages carry them by ordinal in arg1, and the create-channel
     * action also carries the follow-up action's ordinal in arg2.
     */
    enum Action {
        ACTION_CREATE_CHANNEL,
        ACTION_CHANNEL_CREATE_SUCCESS,
        ACTION_CHANNEL_CREATE_FAILED,
        ACTION_BIND_CHANNEL,
        ACTION_BIND_CHANNEL_SUCCESS,
        ACTION_BIND_CHANNEL_FAILED,
        ACTION_CONNECT,
        ACTION_CONNECT_SUCCEED,
        ACTION_CONNECT_FAILED,
        ACTION_BIND,
        ACTION_BIND_SUCCEED,
        ACTION_BIND_FAILED,
        ACTION_CONNECT_LOST,
        ACTION_CANCEL
    }

    /**
     * MSG_ACTION packs action ordinal in arg1, an int parameter in arg2 and an object parameter in
     * obj.
     */
    private final int MSG_ACTION = 0;
    private final int MSG_SEND_HEART = 2;
    private final int MSG_BLUETOOTH_NO_RESPONSE = 3;

    private final Context context;
    /**
     * Built once per session in createSequenceChannel, after the notify characteristic is bound.
     */
    private @Nullable SequenceChannel sequenceChannel;
    private final Handler handler;
    private final TaskStateMachine stateMachine;
    private UUID serviceUuid = UUID.fromString(DEFAULT_SERVICE);

    /** null mean no pending. */
    private Action pendingAction = null;
    /**
     * Set by bindWithPassword and cleared by bind. startBinding sends a type 3 request only when
     * this is non-empty.
     */
    private String password = null;
    private BleLoopConnector connector;

    /**
     * Guards createSequenceChannel so the channel and the pending-action replay happen once per
     * session. It is reset in cleanUp.
     */
    private boolean notifyReady = false;

    /**
     * Set in onChannelCreated and closed and nulled in cleanUp. bindChannel, onBindModule and
     * getDeviceName depend on it.
     */
    private BleConnection connection;

    /** 此map用于存放分段的SyncData, 其含义为：
     * <key, value> = <module, TooLargeSyncDataBuilder>
     */
    private Map<String, SyncBuffer> largeDataBuilders = new HashMap<>();
    /**
     * One proxy per module name. onDataReceived routes non-core packets here, and
     * broadcastStateChanged notifies every entry on entering or leaving CONNECTED.
     */
    private Map<String, ThirdPartyModuleProxy> moduleProxies = new HashMap<>();

    /**
     * Turns link events from the BleLoopConnector into state machine actions. They are posted, not
     * applied directly, so they are handled in order on the handler thread.
     */
    private BleConnectionCallback connectListener = new BleConnectionCallback() {
        @Override
        public void onConnect(BleConnection connection) {
            GlassLog.debug(TAG, "onConnectSuccess");
            sendAction(Action.ACTION_CHANNEL_CREATE_SUCCESS, 0, connection);
        }

        @Override
        public void onError(BleException exception) {
            // A failed bind attempt is reported to the bind originator with reason -1 before the
            // state change is posted.
            GlassLog.debugFormat(TAG, "onConnectFailure, ActionAfterChannelCreated: %s", pendingAction);
            if (pendingAction == Action.ACTION_BIND) {
                broadcastBindFinished(-1);
            }
            // The same error means a failed creation while still creating, and a lost link in
            // every later state. Both lead to IDLE, or to BIND_FAILED from BINDING.
            if (State.values()[stateMachine.getState()] != State.STATE_CREATING_CHANNEL) {
                sendAction(Action.ACTION_CONNECT_LOST, -1, null);
            } else {
                sendAction(Action.ACTION_CHANNEL_CREATE_FAILED, -1, null);
            }
        }

        @Override
        public void onStateChanged(boolean connected) {
            GlassLog.debug(TAG, "onDisconnect");
            // Any state-change callback is treated as a lost link, whatever the connected flag
            // says.
            sendAction(Action.ACTION_CONNECT_LOST, 0, null);
        }
    };

    /**
     * Gets the outcome of binding the notify characteristic. The config returned on success
     * becomes the object parameter that CHANNEL_BOND uses to build the SequenceChannel.
     */
    private BleDataCallback bindListener = new BleDataCallback() {
        @Override
        public void onFailure(BleException exception) {
            GlassLog.debug(TAG, "onConnectFailure");
            sendAction(Action.ACTION_BIND_CHANNEL_FAILED, -1, null);
        }

        @Override
        public void onData(byte[] data, GattChannelConfig config, BluetoothLeDevice device) {
            sendAction(Action.ACTION_BIND_CHANNEL_SUCCESS, 0, config);
        }
    };

    private void reset() {
        cleanUp();
    }

    /**
     * True only for the CONNECTED to IDLE pair, which is the transition a state-change broadcast
     * receiver can test for a drop.
     */
    public static boolean isDisconnectTransition(State oldState, State newState) {
        return oldState == State.STATE_CONNECTED && newState == State.STATE_IDLE;
    }

    /**
     * Runs the entry step of the state just entered. Parameter meaning depends on the state:
     * CREATING_CHANNEL expects the follow-up action ordinal and an address String, CHANNEL_CREATED
     * a BleConnection, CHANNEL_BOND a GattChannelConfig, and BIND_FAILED a failure reason.
     */
    private void dispatchState(int intParam, Object obParam) {
        State state = State.values()[stateMachine.getState()];
        switch (state) {
            case STATE_IDLE: {
                reset();
                break;
            }
            case STATE_CREATING_CHANNEL: {
                startCreatingChannel(Action.values()[intParam], (String) obParam);
                break;
            }
            case STATE_CHANNEL_CREATED: {
                onChannelCreated((BleConnection) obParam);
                break;
            }
            case STATE_CHANNEL_BOND: {
                createSequenceChannel((GattChannelConfig) obParam);
                break;
            }
            case STATE_BINDING_CHANNEL: {
                bindChannel();
                break;
            }
            case STATE_CONNECTING: {
                startConnecting();
                break;
            }
            case STATE_BINDING: {
                startBinding();
                break;
            }
            case STATE_CONNECTED: {
                // Entering CONNECTED cancels the heartbeat and no-response messages scheduled by
                // onUserConfirmNeeded.
                stopHeartbeat();
                break;
            }
            case STATE_BIND_FAILED: {
                onBindFailed(intParam);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void addTransition(TaskStateMachine machine, State source, Action input, State target) {
        machine.addRule(source.ordinal(), input.ordinal(), target.ordinal());
    }

    /**
     * Returning false lets Handler also call its own handleMessage, which does nothing for a plain
     * Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ACTION: {
                Action action = Action.values()[msg.arg1];
                handleAction(action, msg.arg2, msg.obj);
                break;
            }
            case MSG_SEND_HEART: {
                // Heartbeat cycle: send a core type 6 packet, arm a timeout at 6000 ms, and
                // schedule the next beat at 3000 ms. A type 1006 reply removes every pending
                // timeout. For example, beats at 0 and 3000 arm timeouts at 6000 and 9000, and a
                // reply at 4000 clears both.
                SyncData coreData = new SyncData();
                coreData.setModule("core");
                coreData.putInt("type", 6);
                try {
                    sendData(coreData);
                } catch (Exception e) {
                    GlassLog.warnWithStack(TAG, "send heart beat package failed. ", e);
                }
                handler.sendEmptyMessageDelayed(MSG_BLUETOOTH_NO_RESPONSE, HEARTBEAT_INTERVAL * 2);
                handler.sendEmptyMessageDelayed(MSG_SEND_HEART, HEARTBEAT_INTERVAL);
                break;
            }
            case MSG_BLUETOOTH_NO_RESPONSE: {
                // No heartbeat answer within two intervals is treated as a lost link.
                sendAction(Action.ACTION_CONNECT_LOST, 0, null);
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * obParam is added to the intent only if it is Serializable, checked first, or Parcelable. For
     * example, the Boolean hasPassword from a failed connect goes under the serializable key.
     */
    private void broadcastStateChanged(State oldState, State newState, int intParam, Object obParam) {
        Intent intent = new Intent(ACTION_GATT_MANAGER_STATE_CHANGED);
        intent.putExtra(KEY_OLD_STATE, oldState);
        intent.putExtra(KEY_NEW_STATE, newState);
        intent.putExtra(KEY_INTEGER_PARAM, intParam);
        if (obParam instanceof Serializable) {
            intent.putExtra(KEY_SERIAL_PARAM, (Serializable) obParam);
        } else if (obParam instanceof Parcelable) {
            intent.putExtra(KEY_PARCEL_PARAM, (Parcelable) obParam);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // notify all the listened client
        if (oldState == State.STATE_CONNECTED || newState == State.STATE_CONNECTED) {
            for (ThirdPartyModuleProxy proxy : moduleProxies.values()) {
                proxy.onConnectivityStateChange(newState == State.STATE_CONNECTED);
            }

        }
    }

    /**
     * Reports a failed bind on the same action that onBindModule uses for success, with result -1
     * and the given reason.
     */
    private void broadcastBindFinished(int failureReason) {
        // send broadcast to the originator
        Intent intent = new Intent("receiver.appbind.finished");
        intent.putExtra("app_result", -1);
        intent.putExtra("app_failure_reason", failureReason);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts at IDLE. Any action without a rule for the current state is dropped in handleAction,
     * so this table defines every reachable path.
     */
    private TaskStateMachine buildStateMachine() {
        TaskStateMachine machine = new TaskStateMachine();
        machine.setState(State.STATE_IDLE.ordinal());

        addTransition(machine, State.STATE_IDLE, Action.ACTION_CREATE_CHANNEL, State.STATE_CREATING_CHANNEL);
        addTransition(machine, State.STATE_CREATING_CHANNEL, Action.ACTION_CHANNEL_CREATE_SUCCESS, State.STATE_CHANNEL_CREATED);
        addTransition(machine, State.STATE_CREATING_CHANNEL, Action.ACTION_CHANNEL_CREATE_FAILED, State.STATE_IDLE);
        addTransition(machine, State.STATE_CREATING_CHANNEL, Action.ACTION_CONNECT_LOST, State.STATE_IDLE);

        // user canceled
        addTransition(machine, State.STATE_CREATING_CHANNEL, Action.ACTION_CANCEL, State.STATE_IDLE);

        addTransition(machine, State.STATE_CHANNEL_CREATED, Action.ACTION_BIND_CHANNEL, State.STATE_BINDING_CHANNEL);
        addTransition(machine, State.STATE_CHANNEL_CREATED, Action.ACTION_CANCEL, State.STATE_IDLE);
        addTransition(machine, State.STATE_CHANNEL_CREATED, Action.ACTION_CONNECT_LOST, State.STATE_IDLE);

        addTransition(machine, State.STATE_BINDING_CHANNEL, Action.ACTION_BIND_CHANNEL_SUCCESS, State.STATE_CHANNEL_BOND);
        addTransition(machine, State.STATE_BINDING_CHANNEL, Action.ACTION_BIND_CHANNEL_FAILED, State.STATE_IDLE);
        addTransition(machine, State.STATE_BINDING_CHANNEL, Action.ACTION_CANCEL, State.STATE_IDLE);
        addTransition(machine, State.STATE_BINDING_CHANNEL, Action.ACTION_CONNECT_LOST, State.STATE_IDLE);

        addTransition(machine, State.STATE_CHANNEL_BOND, Action.ACTION_BIND, State.STATE_BINDING);
        addTransition(machine, State.STATE_CHANNEL_BOND, Action.ACTION_CONNECT, State.STATE_CONNECTING);

        addTransition(machine, State.STATE_BINDING, Action.ACTION_BIND_SUCCEED, State.STATE_CONNECTED);
        // BIND_FAILED is a pass-through state. Its entry step posts ACTION_BIND_FAILED, which is
        // the only rule out and leads to IDLE.
        addTransition(machine, State.STATE_BINDING, Action.ACTION_BIND_FAILED, State.STATE_BIND_FAILED);
        addTransition(machine, State.STATE_BINDING, Action.ACTION_CONNECT_LOST, State.STATE_BIND_FAILED);
        addTransition(machine, State.STATE_BINDING, Action.ACTION_CHANNEL_CREATE_FAILED, State.STATE_BIND_FAILED);
        addTransition(machine, State.STATE_BINDING, Action.ACTION_CANCEL, State.STATE_IDLE);
        addTransition(machine, State.STATE_BIND_FAILED, Action.ACTION_BIND_FAILED, State.STATE_IDLE);

        addTransition(machine, State.STATE_CONNECTING, Action.ACTION_CONNECT_SUCCEED, State.STATE_CONNECTED);
        addTransition(machine, State.STATE_CONNECTING, Action.ACTION_CONNECT_FAILED, State.STATE_IDLE);
        addTransition(machine, State.STATE_CONNECTING, Action.ACTION_CONNECT_LOST, State.STATE_IDLE);
        addTransition(machine, State.STATE_CONNECTING, Action.ACTION_CANCEL, State.STATE_IDLE);

        addTransition(machine, State.STATE_CONNECTED, Action.ACTION_CONNECT_LOST, State.STATE_IDLE);
        addTransition(machine, State.STATE_CONNECTED, Action.ACTION_CHANNEL_CREATE_FAILED, State.STATE_IDLE);
        addTransition(machine, State.STATE_CONNECTED, Action.ACTION_CANCEL, State.STATE_IDLE);

        return machine;
    }

    /**
     * For example, reply error 3 moves BINDING to BIND_FAILED, broadcasts reason 3, then posts
     * BIND_FAILED, which leads to IDLE and cleanUp.
     */
    private void onBindFailed(int failureReason) {
        broadcastBindFinished(failureReason);
        sendAction(Action.ACTION_BIND_FAILED, 0, 0);
    }

    private void stopHeartbeat() {
        handler.removeMessages(MSG_SEND_HEART);
        handler.removeMessages(MSG_BLUETOOTH_NO_RESPONSE);
    }

    /**
     * Needs the connection set by onChannelCreated. The notify config built here comes back
     * through bindListener on success.
     */
    private void bindChannel() {
        GattChannelConfig config = new GattChannelConfig.Builder()
                .gatt(connection.getGatt())
                .property(GattProperty.PROPERTY_NOTIFY)
                .serviceUuid(serviceUuid)
                .characteristicUuid(UUID.fromString(CHANNEL_CHARACTERISTIC))
                .descriptorUuid(null)
                .build();
        connection.bindChannel(bindListener, config);
        // turn off automatic reconnection
        connection.setAutoReconnect(false);
    }

    private void createSequenceChannel(GattChannelConfig config) {
        if (!notifyReady) {
            // Without a notify-property config, the state stays CHANNEL_BOND and no follow-up is
            // replayed.
            if (config == null || config.getProperty() != GattProperty.PROPERTY_NOTIFY) return ;
            // The sink feeds every received packet to onDataReceived. The channel is given the
            // handler's looper and the service UUID chosen in onChannelCreated.
            sequenceChannel = new SequenceChannel(handler.getLooper(), new ByteDataSink() {
                @Override
                public void onData(byte[] data) {
                    onDataReceived(data);
                }
            }, connection, serviceUuid, UUID.fromString(CHANNEL_CHARACTERISTIC), config);

            notifyReady = true;
            // Replaying the stored follow-up moves CHANNEL_BOND to BINDING or CONNECTING. These
            // are the only two rules out of CHANNEL_BOND.
            if (pendingAction != null) {
                sendAction(pendingAction, 0, null);
                pendingAction = null;
            }
        }
    }

    /**
     * Returning early on a null connection or a null gatt leaves the state at CHANNEL_CREATED
     * until a cancel or a lost link.
     */
    private void onChannelCreated(BleConnection connection) {
        if (connection == null) {
            return ;
        }
        this.connection = connection;
        if (connection.getGatt() == null) {
            return ;
        }
        serviceUuid = findServiceUuid(this.connection.getGatt().getServices());
        sendAction(Action.ACTION_BIND_CHANNEL, 0, null);
    }

    /**
     * Returns the first service that matches either the default UUID or its byte-reversed form. A
     * null list or no match gives the default.
     */
    private UUID findServiceUuid(List<BluetoothGattService> services) {
        if (services == null) {
            return UUID.fromString(DEFAULT_SERVICE);
        }

        UUID defaultService = UUID.fromString(DEFAULT_SERVICE);
        final UUID reversedService = reverseUuid(defaultService);

        for (BluetoothGattService service : services) {
            if (defaultService.equals(service.getUuid())) {
                return defaultService;
            } else if (reversedService.equals(service.getUuid())){
                return reversedService;
            }
        }

        return UUID.fromString(DEFAULT_SERVICE);
    }

    /**
     * Handles the core type 1001 bind reply. A missing errorCode counts as -1 and goes to
     * BIND_FAILED with that code.
     */
    private void onBindModule(SyncData dataFromServer) {
        int errorCode = dataFromServer.getInt("errorCode", -1);
        if (errorCode == 0) {
            String deviceName = connection.getDevice().getName();
            GlassLog.debugFormat(TAG, "receive bind module, name: %s", deviceName);

            SyncData info = new SyncData();
            info.setModule("core");
            info.putString("token", dataFromServer.getString("token"));
            info.putString("serial", dataFromServer.getString("serial"));
            info.putString("app_bond_glass_name", deviceName);
            info.putString("deviceId", dataFromServer.getString("deviceId"));
            info.putString("deviceSecret", dataFromServer.getString("deviceSecret"));
            info.putBoolean("has_password", dataFromServer.getBoolean("has_password", false));
            String signature = dataFromServer.getString("sign");
            // An empty or missing signature is replaced by the app's default signature string.
            if (TextUtils.isEmpty(signature)) {
                signature = context.getString(AppStrings.DEFAULT_SIGNATURE);
                GlassLog.debug(TAG, "didn't get signature, use default");
            }
            info.putString("sign", signature);
            info.copyValue(dataFromServer, String.valueOf(1));
            info.copyValue(dataFromServer, String.valueOf(2));

            // send broadcast to the originator
            Intent intent = new Intent("receiver.appbind.finished");
            intent.putExtra("app_result", 0);
            intent.putExtra("app_bind_info", info);
            intent.putExtra("app_address", connection.getDevice().getAddress());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            // The type 1 uuid packet is core, so sendToChannel lets it through even though the
            // state is still BINDING.
            SyncData uuid = new SyncData();
            uuid.setModule("core");
            uuid.putInt("type", 1);
            uuid.putString("uuid", GlassSdk.getSettingsStore().getUuid());
            sendToChannel(uuid, null);
            sendAction(Action.ACTION_BIND_SUCCEED, 0, null);
        } else {
            sendAction(Action.ACTION_BIND_FAILED, errorCode, null);
        }
    }

    /**
     * Handles the core type 1002 connect reply. On failure, has_password defaults to true and is
     * passed as the object parameter, so it reaches the state-change broadcast.
     */
    private void onConnectModule(SyncData dataFromServer) {
        int errorCode = dataFromServer.getInt("errorCode", -1);
        boolean hasPassword = dataFromServer.getBoolean("has_password", true);
        if (errorCode == 0) {
            GlassSdk.getInstance().loadFlags(dataFromServer);

            sendAction(Action.ACTION_CONNECT_SUCCEED, 0, null);
        } else {
            sendAction(Action.ACTION_CONNECT_FAILED, errorCode, hasPassword);
        }
    }

    /**
     * Handles core type 1005. A missing errorCode counts as -1 and fails the bind, while 0 is
     * ignored.
     */
    private void onBindError(SyncData dataFromServer) {
        int errorCode = dataFromServer.getInt("errorCode", -1);
        if (errorCode != 0) {
            sendAction(Action.ACTION_BIND_FAILED, errorCode, null);
        }
    }

    /**
     * Starts the heartbeat cycle 3000 ms after asking the originator to wait for confirmation on
     * the device.
     */
    private void onUserConfirmNeeded() {
        Intent intent = new Intent("receiver.appbind.needuserconfirm");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        handler.sendEmptyMessageDelayed(
                MSG_SEND_HEART,
                HEARTBEAT_INTERVAL);
    }

    /**
     * Handled core replies stop here. Non-core packets, core 1006 and unknown core types fall
     * through to the errorCode -2 check and module routing.
     */
    private void onDataReceived(byte[] data) {
        GlassLog.debug(TAG, "onRetriveData size: " + data.length);
        SyncData packageData = new SyncData();
        packageData.setRawData(data);

        packageData.unpack();
        if ("core".equals(packageData.getModule())) {
            if (handleCoreData(packageData)) return ;
        }

        if (packageData.getInt("errorCode") == -2) {
            GlassLog.warn(TAG, "we use wrong token, maybe device has been bond to another phone");
            // we use wrong token, maybe device has been bond to another phone,
            // so we should disconnect ble device.
            disconnect();
        } else {
            // all the other received data sent to Gatt Client.
            ThirdPartyModuleProxy callback = moduleProxies.get(packageData.getModule());
            // Packets for modules without a registered proxy are dropped.
            if (callback != null) {
                callback.onReceive(packageData); // all registered app clients
            }
        }
    }

    /**
     * Returns true when the packet is fully consumed. Type 1006 only clears the no-response
     * timeout and returns false, so it still goes through the later routing.
     */
    private boolean handleCoreData(SyncData packageData) {
        int type = packageData.getInt("type");
        GlassLog.debugFormat(TAG, "receive core data, type: %d", type);
        if (1001 == type) {
            onBindModule(packageData);
            return true;
        } else if (1002 == type) {
            onConnectModule(packageData);
            return true;
        } else if (1005 == type) {
            onBindError(packageData);
            return true;
        } else if (1007 == type) {
            // 设备端确认界面
            onUserConfirmNeeded();
            return true;
        } else if (1006 == type) {
            // heart beat answered, cancel the no-response timeout
            handler.removeMessages(MSG_BLUETOOTH_NO_RESPONSE);
        }
        return false;
    }

    /**
     * The only way to drive the state machine. Posting serializes every transition on the handler
     * thread.
     */
    private void sendAction(Action action, int intParam, Object obParam) {
        Message msg = handler.obtainMessage(MSG_ACTION, action.ordinal(), intParam, obParam);
        handler.sendMessage(msg);
    }

    /**
     * Checks for a rule first, so unexpected events, such as a second bind while busy, only log.
     * Broadcasting comes before dispatching, so listeners see each transition before its entry
     * step posts further actions.
     */
    private void handleAction(Action action, int intParam, Object obParam) {
        State oldState = State.values()[stateMachine.getState()];

        if (!stateMachine.hasRule(stateMachine.getState(), action.ordinal())) {
            GlassLog.warnFormat(TAG, "No rule for %s with %s", oldState, action);
            return;
        }

        stateMachine.transition(action.ordinal());
        final State newState = State.values()[stateMachine.getState()];
        GlassLog.debugFormat(
                TAG,
                "from oldState: %s to newState: %s, action: %s",
                oldState, newState, action);
        broadcastStateChanged(oldState, newState, intParam, obParam);
        dispatchState(intParam, obParam);
    }

    /**
     * if canSend is true, just use channel to send data
     */
    private boolean sendToChannel(SyncData data, ChannelStatusListener listener) {
        // Core packets pass in any state so the handshake can run. Other modules need CONNECTED.
        boolean canSend = "core".equals(data.getModule()) ||
            State.values()[stateMachine.getState()] == State.STATE_CONNECTED;
        if (!canSend) return false;

        if (sequenceChannel != null) {
            sequenceChannel.send(data, listener);
        } else {
            GlassLog.warn(TAG, "channel is null");
        }
        // Returns true once the gate passes, whether or not a channel exists.
        return true;
    }

    /**
     * Sends the bind request: type 3 with the password, or type 0 without one. The device's reply
     * comes back as core type 1001, 1005 or 1007.
     */
    private void startBinding() {
        if (sequenceChannel != null) {
            sequenceChannel.reset();
        }

        SyncData data = new SyncData();
        data.setModule("core");
        if (!TextUtils.isEmpty(password)) {
            data.putInt("type", 3);
            data.putString("password", password);
        } else {
            data.putInt("type", 0);
        }
        data.putBoolean("need_user_confirm", true);
        data.putBoolean("need_signature", DeviceSupport.isSupported());
        data.putString("uuid", GlassSdk.getSettingsStore().getUuid());
        sendToChannel(data, new ChannelStatusListener() {
            @Override
            public void onResult(boolean isSuccess, boolean isSent) {
                if (!isSuccess) {
                    sendAction(Action.ACTION_BIND_FAILED, -1, null);
                }
            }
        });
    }

    /**
     * Writes the low then high half big-endian and reads both little-endian, which reverses all 16
     * bytes. For example, 00112233-4455-6677-8899-AABBCCDDEEFF becomes
     * FFEEDDCC-BBAA-9988-7766-554433221100.
     */
    private static UUID reverseUuid(UUID uuid) {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(uuid.getLeastSignificantBits());
        bb.putLong(uuid.getMostSignificantBits());
        bb.rewind();
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return new UUID(bb.getLong(), bb.getLong());
    }

    public GattSyncManager(Context context) {
        this.context = context;
        stateMachine = buildStateMachine();

        // The thread is started here and its looper backs the handler for this object's lifetime.
        HandlerThread thread = new HandlerThread("gatt_sync_thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public void bindWithPassword(String address, String password) {
        this.password = password;
        // The follow-up action rides in arg2 and the address in obj. Both are consumed by
        // startCreatingChannel when IDLE moves to CREATING_CHANNEL.
        sendAction(Action.ACTION_CREATE_CHANNEL, Action.ACTION_BIND.ordinal(), address);
    }

    @Override
    public void bind(String address) {
        this.password = null;
        sendAction(Action.ACTION_CREATE_CHANNEL, Action.ACTION_BIND.ordinal(), address);
    }

    @Override
    public void connect(String address) {
        sendAction(Action.ACTION_CREATE_CHANNEL, Action.ACTION_CONNECT.ordinal(), address);
    }

    @Override
    public void disconnect() {
        // CANCEL leads to IDLE from every state that has a rule for it, and IDLE's entry step
        // releases everything.
        sendAction(Action.ACTION_CANCEL, 0, null);
    }

    @Override
    public boolean isReady() {
        // Reports the SequenceChannel's own readiness, which can differ from isConnected, the
        // state machine's CONNECTED state.
        return sequenceChannel != null && sequenceChannel.isReady();
    }

    @Override
    public boolean isConnected() {
        return State.STATE_CONNECTED == State.values()[stateMachine.getState()];
    }

    @Override
    public String getDeviceName() {
        // Reads the field once so the null check and the call use the same object.
        BleConnection c = connection;
        return c == null ? null : c.getDevice().getName();
    }

    /**
     * Ends a session: clears the pending follow-up, re-arms the one-time channel creation,
     * releases the channel, stops the connector, closes the link, drops partial chunk buffers and
     * cancels heartbeat messages.
     */
    private void cleanUp() {
        GlassLog.debug(TAG, "clean up");
        pendingAction = null;
        notifyReady = false;
        if (sequenceChannel != null) {
            sequenceChannel.release();
        }
        if (connector != null) {
            connector.cancelConnect();
            connector = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        largeDataBuilders.clear();
        handler.removeMessages(MSG_SEND_HEART);
        handler.removeMessages(MSG_BLUETOOTH_NO_RESPONSE);
    }

    /**
     * Sends the type 5 reconnect request with the stored bond token, or an empty string if none.
     * The device's answer arrives as core type 1002.
     */
    private void startConnecting() {
        if (sequenceChannel != null) {
            sequenceChannel.reset();
        }

        String token = GlassSdk.getSettingsStore().getString("bond_device_token", "");

        SyncData data = new SyncData();
        data.setModule("core");
        data.putInt("type", 5);
        data.putString("token", token);
        data.putString("uuid", GlassSdk.getSettingsStore().getUuid());

        sendToChannel(data, new ChannelStatusListener() {
            @Override
            public void onResult(boolean isSuccess, boolean isSent) {
                if (!isSuccess) {
                    sendAction(Action.ACTION_CONNECT_LOST, 0, null);
                }
            }
        });
    }

    private void startCreatingChannel(Action actionAfterChannelCreated, String address) {
        // A stored follow-up means a creation is already under way, so the new request is ignored.
        if (pendingAction != null) {
            GlassLog.info(TAG, "is creating channel, ingore this");
            return ;
        }
        pendingAction = actionAfterChannelCreated;
        connector = new BleLoopConnector(address, connectListener);
        connector.startLoop();

        GlassLog.debugFormat(TAG, "create channel to device: %s, action: %s", address, pendingAction);
    }

    @Override
    public boolean registerCallback(final String module, IModuleCallback callback)
            throws RemoteException {
        // When the client process dies, only that module's partial chunk buffer is dropped and the
        // death link is removed.
        IBinder b = callback.asBinder();
        b.linkToDeath(new DeathRecipient() {

            @Override
            public void binderDied() {
                GlassLog.infoFormat(TAG, "Process where module: %s lives died.", module);
                largeDataBuilders.remove(module);
                b.unlinkToDeath(this, 0);
            }
        }, 0);

        // Registering a module name again replaces the earlier proxy.
        if (moduleProxies.containsKey(module)) {
            GlassLog.warnFormat(TAG, "Module: %s has already been registed!", module);
            moduleProxies.remove(module);
        }

        ThirdPartyModuleProxy proxy = new ThirdPartyModuleProxy(callback);
        moduleProxies.put(module, proxy);
        return true;
    }

    @Override
    public void sendRequest(String ip, int port) {
        if (sequenceChannel == null) {
            GlassLog.info(TAG, "Sequence channel is null");
            return ;
        }
        sequenceChannel.sendRequest(ip, port);
    }

    /**
     * Returns false for null data or an empty module name. Chunked packets are buffered and return
     * true without sending, until the buffer is full.
     */
    @Override
    public boolean sendData(SyncData dataSync) {
        if (dataSync == null) {
            GlassLog.info(TAG, "null syncData is invalid.");
            return false;
        }

        String module = dataSync.getModule();
        if (TextUtils.isEmpty(module)) {
            GlassLog.info(TAG, "null module is invalid.");
            return false;
        }

        // A positive key_total_len starts a new reassembly for this module and replaces any
        // unfinished one.
        int totalLength = dataSync.getInt("key_total_len", 0);
        if (totalLength > 0) {
            GlassLog.verbose(TAG, "Receive(onRetrive) serializable SyncData start ...");

            // create a new builder for the new module. if builder exists, just replace it.
            largeDataBuilders.put(dataSync.getModule(), new SyncBuffer(totalLength, dataSync));
            return true;
        }

        if (largeDataBuilders.containsKey(module)) {
            SyncBuffer builder = largeDataBuilders.get(module);
            boolean success = builder.append(dataSync);
            // On an append failure the partial data is discarded, but true is still returned.
            if (!success) {
                GlassLog.warn(TAG, "TooLargeSyncDataBuilder overflowed, give up the large SyncData.");
                largeDataBuilders.remove(module);
                return true;
            }

            if (!builder.isFull()) {
                return true;
            }


            // A full buffer is built into one SyncData, its entry is removed, and it is sent like
            // any single packet.
            dataSync = builder.build();
            largeDataBuilders.remove(module);
            GlassLog.verbose(TAG, "Receive(send) serializable SyncData end ...");
        }

        return sendToChannel(dataSync, new ChannelStatusListener() {
            @Override
            public void onResult(boolean isSuccess, boolean isSent) {
                // Only a failure after the data was actually sent is treated as a lost link.
                if (isSent && !isSuccess) {
                    GlassLog.warn(TAG, "ble send data failed, disconnect ble now!");
                    sendAction(Action.ACTION_CONNECT_LOST, 0, null);
                }
            }
        });
    }

}
