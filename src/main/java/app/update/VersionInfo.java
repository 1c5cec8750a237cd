/*
 * Holds the six device fields read from a SyncData message, for both CurrentVersionTask and
 * VersionCheckTask. isValid requires each field to be non-null and non-empty, and toString lists
 * all six for logging.
 */
package app.update;

import android.text.TextUtils;

import com.zenvevio.glass.sdk.framework.SyncData;

public class VersionInfo {
    public String mid;
    public String version;
    public String oem;
    public String model;
    public String platform;
    public String deviceType;

    public VersionInfo(SyncData sd){
        mid = sd.getString("mid");
        version = sd.getString("version");
        oem = sd.getString("oem");
        model = sd.getString("model");
        platform = sd.getString("platform");
        deviceType = sd.getString("deviceType");
    }

    public boolean isValid(){
        return !TextUtils.isEmpty(mid) &&
        !TextUtils.isEmpty(version) &&
        !TextUtils.isEmpty(oem) &&
        !TextUtils.isEmpty(model) &&
        !TextUtils.isEmpty(platform) &&
        !TextUtils.isEmpty(deviceType);
    }

    @Override
    public String toString() {
        return "mid:"+mid+", version:"+version+", oem:"+oem+", model:"+model+", platform:"+platform+", deviceType:"+deviceType+".";
    }
}
