/*
 * Keeps one process-wide handle to a bound sync service and sends device binding, connection,
 * module registration and data sending through it. It also stores bond and firmware-update details
 * in the SDK settings store. bindSyncService starts the binding, and the ServiceConnection then
 * fills the service field and drains a queue of deferred calls. connectDevice, registerModule and
 * sendData queue themselves while no service is held and replay once it arrives; sendRequest
 * silently returns and the bind methods throw. Public methods lock on the instance, and the
 * pending queue has its own lock so it can be filled and drained separately.
 */
package com.zenvevio.glass.sdk.framework;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;

import app.ble.connect.WrappedBleException;
import app.glass.core.GlassSdk;
import com.zenvevio.glass.ble.model.BluetoothLeDevice;
import glass.GlassLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 对Sync功能的包装类
 */
public class DefaultSyncManager {

    /**
     * Holder idiom: the instance is created the first time getInstance touches this class, and
     * class initialization makes that creation happen once across threads.
     */
    private static class DefaultSyncManagerHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DefaultSyncManager INSTANCE = new DefaultSyncManager();
    }

    public static DefaultSyncManager getInstance() {
        return DefaultSyncManagerHolder.INSTANCE;
    }

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected without the instance lock.
     * Methods copy it into a local before the null check, so the check and the call use the same
     * reference.
     */
    private ISyncService service;
    /**
     * Deferred calls, each of which re-invokes its public method. Guarded by its own monitor
     * rather than the instance lock.
     */
    private final List<Runnable> pendingTasks = new ArrayList<>();
    /**
     * Starts true and is read only in sendData.
     */
    private boolean transmitEnabled = true;

    /**
     * Every caller already holds the instance lock, so the lock order is always instance lock then
     * queue lock. The drain in onServiceConnected takes only the queue lock.
     */
    private void enqueuePending(final Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * 保存当前绑定设备的信息, 并重置升级检查信息
     *
     * @param bondDeviceName    设备名称
     * @param bondSerialNo      设备序列号
     * @param bondDeviceAddress 设备地址
     * @param bondDeviceToken   设备令牌
     * @param sslCertificate    SSL证书
     */
    @SuppressLint("ApplySharedPref")
    public synchronized void setBondInfo(String bondDeviceName,
                                         String bondSerialNo,
                                         String bondDeviceAddress,
                                         String bondDeviceToken,
                                         String sslCertificate) {
        GlassLog.verboseFormat("DefaultSyncManager",
                "setBondAddress: %s, name: %s",
                bondDeviceAddress,
                bondDeviceName);
        // If the store hands back no editor, the method returns without writing any of the values.
        SharedPreferences.Editor editor = GlassSdk.getSettingsStore().edit();
        if (editor == null) {
            return;
        }
        editor.putString("bond_device_address", bondDeviceAddress);
        editor.putString("bond_serial_no", bondSerialNo);
        editor.putString("bond_device_token", bondDeviceToken);
        editor.putString("bond_device_name", bondDeviceName);
        editor.putString("bond_ssl_certificate", sslCertificate);
        // reset update meta info
        editor.putString("update_last_check_timestamp", "");
        // The stored ROM version is not cleared here, so getUpdateRomVersion keeps the value
        // written before the new bond.
        editor.putString("update_has_new_rom", Boolean.toString(false));
        editor.commit();
    }

    /**
     * 保存升级状态到本地, 空值不会写入
     *
     * @param lastCheckTimestamp 上次检查的时间戳
     * @param updateRomVersion   固件版本号
     * @param hasNewRom          是否有新固件
     */
    @SuppressLint("ApplySharedPref")
    public synchronized void setUpdateInfo(String lastCheckTimestamp,
                                           String updateRomVersion,
                                           String hasNewRom) {
        GlassLog.verboseFormat("DefaultSyncManager",
                "setUpdateInfo: checkTimestamp: %s, updateRomVersion: %s, hasNew: %s",
                lastCheckTimestamp,
                updateRomVersion,
                hasNewRom);
        SharedPreferences.Editor editor = GlassSdk.getSettingsStore().edit();
        if (editor == null) {
            return;
        }
        // Null and empty both count as empty, so a stored field cannot be cleared through this
        // method. For example, setUpdateInfo("", "2.0", null) changes only update_rom_version.
        if (!TextUtils.isEmpty(lastCheckTimestamp)) {
            editor.putString("update_last_check_timestamp", lastCheckTimestamp);
        }
        if (!TextUtils.isEmpty(updateRomVersion)) {
            editor.putString("update_rom_version", updateRomVersion);
        }
        if (!TextUtils.isEmpty(hasNewRom)) {
            editor.putString("update_has_new_rom", hasNewRom);
        }
        editor.commit();
    }

    /**
     * 通过同步服务发送一个请求, 服务未连接时忽略
     *
     * @param ip   眼镜的IP地址
     * @param port 眼镜的TCP端口
     *
     * @throws RemoteException 远程调用失败
     */
    public synchronized void sendRequest(String ip, int port) throws RemoteException {
        // Unlike connectDevice, this call is dropped rather than queued, so a request made before
        // the service connects is lost.
        ISyncService s = service;
        if (s == null) {
            GlassLog.info("DefaultSyncManager", "SyncService doesn't create yet");
            return;
        }
        s.sendRequest(ip, port);
    }

    /**
     * 绑定设备
     *
     * @param device 设备
     *
     * @throws RemoteException 同步服务不存在或远程调用失败
     */
    public synchronized void bindDevice(BluetoothLeDevice device) throws RemoteException {
        // A null device throws NullPointerException here, before the service is checked.
        bindDeviceAddress(device.getAddress());
    }

    /**
     * 根据设备的mac地址绑定设备
     *
     * @param address 设备的mac地址
     *
     * @throws RemoteException 同步服务不存在或远程调用失败
     */
    public synchronized void bindDeviceAddress(String address) throws RemoteException {
        ISyncService temp = service;
        if (temp == null) {
            // Binding is never deferred: with no service the caller gets a RemoteException at
            // once, and nothing is queued.
            throw new RemoteException("service is not exist!");
        }
        temp.bind(address);
    }

    /**
     * 根据已经绑定的设备地址重新连接设备
     */
    public synchronized void connectBondedDevice() {
        // getBondAddress yields "" when nothing is stored, and that empty address is passed on as
        // is. The nested synchronized calls work because Java monitors are reentrant.
        connectDevice(getBondAddress());
    }

    /**
     * 根据设备的mac地址连接设备, 服务未连接时延后执行
     *
     * @param deviceAddress 设备的mac地址
     */
    public synchronized void connectDevice(final String deviceAddress) {
        final ISyncService temp = service;
        if (temp == null) {
            // The runnable calls connectDevice again rather than temp.connect. When replayed, it
            // re-reads the service field and queues itself once more if the service is gone again.
            enqueuePending(new Runnable() {
                @Override
                public void run() {
                    connectDevice(deviceAddress);
                }
            });
            return;
        }
        try {
            temp.connect(deviceAddress);
        } catch (RemoteException e) {
            GlassLog.warn("DefaultSyncManager", "connect to device failed.");
        }
    }

    /**
     * 断开蓝牙连接
     */
    public synchronized void disconnect() {
        // With no service this does nothing, so reset can still clear stored data before any
        // binding.
        ISyncService temp = service;
        if (temp == null) {
            return;
        }
        try {
            temp.disconnect();
        } catch (RemoteException e) {
            GlassLog.warn("DefaultSyncManager", "disconnect failed");
        }
    }

    /**
     * 设置传输开关, 关闭时发送数据只会额外打印日志
     *
     * @param enable 传输开关
     */
    public synchronized void setTransmitEnabled(boolean enable) {
        this.transmitEnabled = enable;
    }

    /**
     * 获得当前绑定设备的名称
     *
     * @return 绑定设备的名称
     */
    public synchronized String getBondDeviceName() {
        // 替换名称中的旧前缀
        return GlassSdk.getSettingsStore().getString("bond_device_name", "").replaceAll("FORMERCO", "GLASSCO");
    }

    /**
     * 绑定同步服务
     */
    public synchronized void bindSyncService(Context context) {
        // The local Intent named service shadows the field. setPackage limits the match to this
        // app, so binding resolves only if the app declares a service with the action package name
        // plus ".SYNC_SERVICE".
        Intent service = new Intent();
        service.setAction(context.getPackageName() + ".SYNC_SERVICE");
        service.setPackage(context.getPackageName());
        // BIND_AUTO_CREATE creates the service if it is not running. The result of bindService is
        // ignored, and the field is filled later, asynchronously, by serviceConnection.
        context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 设备连接状态
     *
     * @return true表示已连接, 服务不存在或出错时为false
     */
    public synchronized boolean isServiceConnected() {
        ISyncService temp = service;
        if (temp == null) {
            return false;
        }
        try {
            // This reports the remote isConnected answer, not merely that a binder is held. Any
            // exception, not only RemoteException, gives false.
            return temp.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据设备的mac地址和密码绑定设备
     *
     * @param address  设备的mac地址
     * @param password 设备密码
     *
     * @throws RemoteException 同步服务不存在或远程调用失败
     */
    public synchronized void bindDeviceWithPassword(String address, String password) throws RemoteException {
        ISyncService temp = service;
        if (null == temp) {
            throw new RemoteException("service is not exist!");
        }
        temp.bindWithPassword(address, password);
    }

    /**
     * 注册数据回调, 服务未连接时延后执行
     *
     * @param moduleName 模块名称
     * @param callback   回调
     */
    synchronized void registerModule(final String moduleName, final IModuleCallback callback) {
        final ISyncService temp = service;
        if (temp == null) {
            // Same self-replaying pattern as connectDevice: a callback registered before the
            // service connects is registered when the queue drains.
            enqueuePending(new Runnable() {
                @Override
                public void run() {
                    registerModule(moduleName, callback);
                }
            });
            return;
        }

        try {
            // The boolean answer from registerCallback is ignored; only a thrown exception is
            // logged.
            temp.registerCallback(moduleName, callback);
        } catch (Exception e) {
            GlassLog.warn("DefaultSyncManager",
                    "register module " + moduleName + " failed. " + e.getMessage());
        }
    }

    /**
     * 断开连接并清空本地保存的信息
     */
    public synchronized void reset() {
        // disconnect runs first, while the service reference is still available, and then the
        // settings store is cleared.
        disconnect();
        GlassSdk.getSettingsStore().clearCurrentDevice();
    }

    /**
     * 使用同步服务发送数据, 服务未连接时延后发送
     * 数据过大时按996字节分片发送
     *
     * @param data 同步数据
     *
     * @return 同步服务返回的发送结果, 延后发送时为false
     *
     * @throws WrappedBleException 发送失败
     */
    @Deprecated
    public synchronized boolean sendData(SyncData data) throws WrappedBleException {
        if (!transmitEnabled) {
            GlassLog.infoFormat("DefaultSyncManager",
                    "try to send data from %s when transmit is disabled",
                    data.getSource());
        }
        // A queued send returns false, so false can mean deferred as well as refused. The queued
        // runnable later resends this same SyncData object.
        if (service == null) {
            sendDataLater(data);
            return false;
        }

        try {
            // Every send, including each piece below, overwrites "token" with the stored bond
            // token, or "" if none is stored.
            data.putString("token", GlassSdk.getSettingsStore().getString("bond_device_token", ""));
            return this.service.sendData(data);
        } catch (RemoteException e) {
            // Only an oversized transaction gets the split fallback. Every other RemoteException
            // falls through to the warning and is rethrown wrapped.
            if (e instanceof TransactionTooLargeException) {
                GlassLog.info("DefaultSyncManager", "TransactionTooLargeException occurs in send().");
                byte[] sendbuf = data.getRawData();
                // Without raw bytes there is nothing to split, so the original error is rethrown
                // wrapped.
                if (sendbuf == null) {
                    throw new WrappedBleException(e);
                } else {
                    // Each piece carries the module; the first one also carries the full length
                    // in key_total_len, which starts the receiver's buffer.
                    int offset = 0;
                    boolean ret = true;
                    do {
                        // Example: 2500 bytes go as pieces of 996, 996 and 508 at offsets 0, 996
                        // and 1992, and only the first piece carries key_total_len = 2500.
                        int seg =
                                (sendbuf.length - offset) >= 996
                                        ? 996
                                        : (sendbuf.length - offset);
                        SyncData partialData = new SyncData();
                        partialData.setModule(data.getModule());
                        if (offset == 0) partialData.putInt("key_total_len", sendbuf.length);
                        byte[] partialByte = new byte[seg];
                        System.arraycopy(sendbuf, offset, partialByte, 0, seg);
                        partialData.setRawData(partialByte);
                        // Each piece goes through sendData again, so it gets the token and is
                        // queued if the service is gone. ret keeps only the last piece's result.
                        ret = sendData(partialData);
                        offset += seg;
                    } while (offset < sendbuf.length);
                    return ret;
                }
            }
            GlassLog.warnWithStack("DefaultSyncManager", "SyncException:", e);
            throw new WrappedBleException(e);
        }
    }

    /**
     * The retry runs through sendData. No caller is left to receive a WrappedBleException, so it
     * is logged and dropped.
     */
    private void sendDataLater(final SyncData sendData) {
        enqueuePending(new Runnable() {
            @Override
            public void run() {
                try {
                    sendData(sendData);
                } catch (WrappedBleException e) {
                    GlassLog.warn("DefaultSyncManager", "send data failed. " + e.getMessage());
                }
            }
        });
    }

    /**
     * 获取当前绑定设备的mac地址
     *
     * @return 绑定设备的mac地址
     *
     */
    public synchronized String getBondAddress() {
        // Returns "" when nothing has been bonded; the serial number and token getters use the
        // same default.
        return GlassSdk.getSettingsStore().getString("bond_device_address", "");
    }

    /**
     * 获取当前绑定设备的序列号
     *
     * @return 绑定设备的序列号
     */
    public synchronized String getBondSerialNo() {
        return GlassSdk.getSettingsStore().getString("bond_serial_no", "");
    }

    /**
     * 获取当前绑定设备的令牌
     *
     * @return 绑定设备的令牌
     */
    public synchronized String getBondToken() {
        return GlassSdk.getSettingsStore().getString("bond_device_token", "");
    }

    /**
     * 获得升级检查的时间戳
     *
     * @return 升级检查的时间戳
     */
    public synchronized String getUpdateCheckTimestamp() {
        return GlassSdk.getSettingsStore()
                .getString("update_last_check_timestamp", "");
    }

    /**
     * 是否有最新版本的固件
     *
     * @return "true"表示有最新版本的固件可以更新, 否则为"false"
     */
    public synchronized String getHasNewRom() {
        // The flag is stored as the text "true" or "false", not as a boolean, and defaults to
        // "false".
        return GlassSdk.getSettingsStore()
                .getString("update_has_new_rom", Boolean.toString(false));
    }

    /**
     * 获取最新版本的固件版本号
     *
     * @return 最新版本的固件版本号
     */
    public synchronized String getUpdateRomVersion() {
        return GlassSdk.getSettingsStore().getString("update_rom_version", "");
    }

    /**
     * 同步服务是否已经就绪
     *
     * @return true表示同步服务已经就绪, false表示同步服务不存在或还没有就绪
     */
    public boolean isSyncReady() {
        // Not synchronized, so it can answer while another thread holds the instance lock. A
        // RemoteException counts as not ready.
        boolean result = false;
        try {
            ISyncService temp = service;
            if (temp != null) {
                result = temp.isReady();
            }
        } catch (RemoteException ignored) {
        }
        return result;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceIBinder) {
            GlassLog.fatal("DefaultSyncManager", "onServiceConnected for " + name);
            // asInterface yields null only for a null binder. In that case the queue is left as it
            // is for a later connection.
            service = ISyncService.SyncServiceStub.asInterface(serviceIBinder);
            if (service == null) {
                return;
            }
            try {
                // The GlassSdk instance is registered as the death recipient, so the service
                // process dying is reported there. A failure to link is only logged, and the queue
                // is still drained.
                serviceIBinder.linkToDeath(GlassSdk.getInstance(), 0);
            } catch (Exception e) {
                GlassLog.warnWithStack("DefaultSyncManager", "Exception:", e);
            }

            List<Runnable> tasks;
            synchronized (pendingTasks) {
                // The queue is copied and cleared before running. A task that enqueues again
                // therefore lands in a fresh list. Tasks run in queue order on this thread, outside
                // the queue lock, since each takes this object's lock that a queuing caller holds.
                tasks = new ArrayList<>(pendingTasks);
                pendingTasks.clear();
            }
            for (Runnable task : tasks) {
                task.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GlassLog.fatal("DefaultSyncManager", "onServiceDisconnected for " + name);
            // After this, connectDevice, registerModule and sendData queue again until the next
            // onServiceConnected; queued tasks are kept.
            service = null;
        }
    };
}
