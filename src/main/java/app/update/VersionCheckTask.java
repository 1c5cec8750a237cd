/*
 * Runs one shared version check at a time and reports its outcome to every registered callback on
 * the main thread. checkVersion sends a type 1 request with a fresh checkId and starts a 20 second
 * timeout. The matching type 11 reply, delivered through UpdateModule, gives the device's
 * VersionInfo; its version is reported at once, and the info then configures FotaManager and
 * starts the server check. The fotaListener result ends the check through notifySuccess or
 * notifyFailure, which clear the checking flag and unregister the checkId.
 */
package app.update;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ble.exception.BleException;
import app.ble2.ErrorType;
import app.glass.core.GlassSdk;
import glass.GlassLog;
import fota.FotaManager;
import fotamodel.FotaUpgradeInfo;
import fotacallback.FotaListener;

public class VersionCheckTask {
    private static VersionCheckTask sInstance = new VersionCheckTask();

    private UpdateModule updateModule;
    private Handler handler;

    private VersionInfo fotaInfo;

    /**
     * True when the last check was less than a day ago; a failed forced check does not move the
     * stored check time.
     */
    private boolean isForce;
    /**
     * Set while a request is in flight; a checkVersion arriving meanwhile only adds its callback
     * and shares the result.
     */
    private boolean checking;

    private String checkId;

    /**
     * Not emptied when a check ends, so every callback left here is notified by later checks until
     * removeCallback.
     */
    private List<VersionCheckCallback> callbacks = new ArrayList<>();

    /**
     * Cleared the first time a 2001 error is handled, so only that first 2001 keeps the check open
     * for a retry.
     */
    private boolean needsFotaInit = true;

    /**
     * A timeout fails the check with status 0 and leaves the stored check time unchanged.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            GlassLog.warn("VersionCheckTask", "waitting for fota info timeout");
            notifyFailure(0, true, null);
        }
    };

    /**
     * Does nothing until valid device info has been received. If setting the device info fails,
     * the failure is logged and the server check still starts.
     */
    private void configureFota(){
        if (fotaInfo != null) {
            try {
                FotaManager.setDeviceInfo(fotaInfo.version, fotaInfo.oem, fotaInfo.model, fotaInfo.platform, fotaInfo.deviceType);
                FotaManager.setMid(fotaInfo.mid);
            } catch (Exception e) {
                GlassLog.warnWithStack("VersionCheckTask", "set device info failed", e);
            }
            FotaManager.checkVersion(fotaListener);
        }
    }

    /**
     * Parses the stored millisecond time. With a stored time T, the check is due once the clock
     * passes T + 86,400,000 ms. An empty, unparseable or zero value counts as due.
     */
    public static boolean isCheckDue(){
        String lastUseTime = DefaultSyncManager.getInstance().getUpdateCheckTimestamp();
        if (TextUtils.isEmpty(lastUseTime)){
            return true;
        } else {
            long timestamp = 0;
            try {
                timestamp = Long.parseLong(lastUseTime);
            } catch(Exception e){
                GlassLog.warnWithStack("VersionCheckTask", "parseLong error "+lastUseTime, e);
            }

            long dueTime = System.currentTimeMillis() - (timestamp + TimeUnit.DAYS.toMillis(1));
            return timestamp == 0 || dueTime > 0;
        }
    }

    /**
     * Must be called once, before any checkVersion; the callbacks and the timeout run on the
     * main-looper Handler created here.
     */
    public void init(UpdateModule updateModule){
        if (this.updateModule != null){
            throw new RuntimeException("VersionCheckTask has been initialized!");
        }
        this.updateModule = updateModule;
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void notifyFailure(final int status, boolean isTimeout, final BleException exception) {
        updateModule.removeCallback(checkId);
        // status 2001 before the first fota setup: the device is re-registered and checked again;
        // the check stays open, so a checkVersion meanwhile joins it
        if (status == 2001 && needsFotaInit) {
            return;
        }
        checking = false;

        // Copies the callbacks now, so changes made before the posted runnable runs do not change
        // who is told.
        final List<VersionCheckCallback> snapshot = new ArrayList<>(this.callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback:snapshot) {
                    callback.onFailure(exception);
                }
            }
        });

        // Only for checks that were neither forced nor timed out. With now = N, this stores N -
        // 86,400,000 + 1,800,000, a time 23.5 hours ago. By the one-day rule in isCheckDue, a time
        // stored this way comes due at N + 30 minutes.
        if (!isForce && !isTimeout){
            long dueTime = System.currentTimeMillis()- TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
            GlassSdk.getSettingsStore().putString("update_last_check_timestamp", String.valueOf(dueTime), true);
        }
    }

    public void onFotaInfoReceived(SyncData data) {
        // Replies carrying any other checkId, such as one from an earlier check, are ignored.
        if (!checkId.equals(data.getString("checkId"))){
            return;
        }
        GlassLog.debug("VersionCheckTask", "onReceiveFotaDeviceInfo");

        // The reply arrived in time, so the pending timeout is cancelled before anything else can
        // fail the check.
        handler.removeCallbacks(timeoutTask);
        fotaInfo = new VersionInfo(data);

        // An empty field in the reply ends the check as a plain failure with status 0.
        if (!fotaInfo.isValid()) {
            GlassLog.warnFormat("VersionCheckTask", "fota info is invalid, %s", fotaInfo);
            notifyFailure(0, false, null);
            return;
        }
        final List<VersionCheckCallback> snapshot = new ArrayList<>(this.callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback:snapshot) {
                    callback.onVersion(fotaInfo.version);
                }
            }
        });

        // The version is posted to the callbacks before the server check starts; the check stays
        // open until fotaListener reports back.
        configureFota();
    }

    public void checkVersion(VersionCheckCallback callback){
        synchronized (this) {
            GlassLog.debugFormat("VersionCheckTask", "add version check callback: %s", callback);
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }

            if (checking) {
                return;
            }
            checking = true;

            // isForce is fixed for the whole check by the due state at its start.
            isForce = !isCheckDue();

            GlassLog.debugFormat("VersionCheckTask", "start version check isForce(%b)", isForce);
            SyncData data = new SyncData();
            // Uptime in milliseconds identifies this check, so onFotaInfoReceived can match its
            // reply.
            checkId = String.valueOf(SystemClock.uptimeMillis());
            data.putString("checkId", checkId);
            data.putInt("type", 1);

            // Registered before the send, together with the 20 s timeout, so a fast reply finds
            // this check.
            updateModule.registerCallback(checkId, this);
            handler.postDelayed(timeoutTask, 20000);
            try {
                updateModule.send(data);
            } catch (Exception e) {
                GlassLog.warnWithStack("VersionCheckTask", "send sync failed.", e);
                // Any send failure is reported as CONNECT_ERR.
                handler.removeCallbacks(timeoutTask);
                notifyFailure(0, false, updateModule.buildException(ErrorType.CONNECT_ERR));
                return;
            }
            GlassLog.debug("VersionCheckTask", "already send data to device, waiting for fota info");
        }
    }

    public void removeCallback(VersionCheckCallback callback) {
        synchronized (this) {
            callbacks.remove(callback);
        }
    }

    public static VersionCheckTask getInstance() {
        return sInstance;
    }

    public interface VersionCheckCallback {
        void onVersion(String version);
        void onSuccess(FotaUpgradeInfo info);
        void onFailure(@Nullable BleException exception);
    }

    /**
     * Runs once: after the first 2001 error it marks setup as done and restarts the server check
     * with the stored device info, settling the check that notifyFailure left open.
     */
    private void completeFotaSetup(){
        if (needsFotaInit){
            needsFotaInit = false;
            configureFota();
        }
    }

    /**
     * Ends the check and posts onSuccess with the upgrade info, or with null when the device
     * already has the newest version.
     */
    private void notifySuccess(final FotaUpgradeInfo info) {
        checking = false;
        updateModule.removeCallback(checkId);

        final List<VersionCheckCallback> snapshot = new ArrayList<>(this.callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (VersionCheckCallback callback:snapshot) {
                    GlassLog.debugFormat("VersionCheckTask", "onTaskSuccess, this: %s, callback: %s", this, callback);
                    callback.onSuccess(info);
                }
            }
        });
    }
    /**
     * Receives the result of FotaManager.checkVersion. On success and on status 2101 it pushes
     * credentials to the device and stores the check time, the version name found and whether an
     * update exists.
     */
    private FotaListener fotaListener = new FotaListener() {
        @Override
        public void onSuccess(FotaUpgradeInfo info) {
            GlassLog.debugFormat("VersionCheckTask", "checksuccess versioninfo: %s", info);

            updateModule.sendRegisterInfo();
            DefaultSyncManager.getInstance().setUpdateInfo(String.valueOf(System.currentTimeMillis()), info.versionName, Boolean.toString(true));

            notifySuccess(info);
        }

        @Override
        public void onError(int status) {
            GlassLog.warnFormat("VersionCheckTask", "status: %d", status);

            // already registered: clear the stored credentials and register again
            if(status == 2001){
                GlassSdk.getSettingsStore().putString("fota_device_id", "", true);
                GlassSdk.getSettingsStore().putString("fota_device_secret", "", true);
                updateModule.registerDeviceToFota();
                // On the first 2001, notifyFailure returns early, so completeFotaSetup retries
                // within the same check. On later 2001 errors the check fails and
                // completeFotaSetup does nothing.
                notifyFailure(status, false, null);
                completeFotaSetup();
                return;
            }

            // already the newest version
            if (status == 2101) {
                updateModule.sendRegisterInfo();
                DefaultSyncManager.getInstance().setUpdateInfo(String.valueOf(System.currentTimeMillis()), "", Boolean.toString(false));
                notifySuccess(null);
            } else {
                notifyFailure(status, false, null);
            }
        }
    } ;
}
