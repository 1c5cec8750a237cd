/*
 * Asks the connected device for its version once. It blocks on sendAndWait and returns the version
 * string from the reply, or null when any of the six VersionInfo fields is empty. It sends the
 * same type 1 request as VersionCheckTask, but reads the direct reply instead of waiting for a
 * type 11 message routed through UpdateModule.
 */
package app.update;

import android.os.SystemClock;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import glass.GlassLog;

public class CurrentVersionTask implements Callable<String> {
    @Override
    public String call() throws BleException {
        GlassLog.debug("CurrentVersionScene", "request current version");
        SyncData syncData = new SyncData();
        // Uptime in milliseconds gives this request its checkId.
        syncData.putString("checkId", String.valueOf(SystemClock.uptimeMillis()));
        syncData.putInt("type", 1);
        SyncData reply = UpdateModule.getInstance().sendAndWait(syncData);

        VersionInfo versionInfo = new VersionInfo(reply);

        if (!versionInfo.isValid()) {
            return null;
        }

        GlassLog.debugFormat("CurrentVersionScene", "current version is %s", versionInfo.version);

        return versionInfo.version;
    }
}
