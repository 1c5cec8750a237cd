/*
 * Keeps SDK settings in two SharedPreferences layers: one global file holding a per-install random
 * UUID, a Bluetooth-open reference count and the key of the currently bound device, and one
 * per-device file named from that device's MAC address. The constructor creates or reloads the
 * UUID, then calls restoreCurrentDevicePrefs, which opens the per-device file only if a current
 * device is recorded. Until setCurrentDevice has run, or after clearCurrentDevice, devicePrefs is
 * null, so per-device reads return null or the default and writes are dropped.
 */
package glass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设置存储
 */
public class SettingsStore {
    private Context context;
    private SharedPreferences globalPrefs;
    private SharedPreferences devicePrefs;
    /**
     * Generated once and kept in the global file, so it stays the same across restarts of the app.
     */
    private String pseudoUuid;

    @SuppressLint("ApplySharedPref")
    public SettingsStore(Context context) {
        this.context = context;
        globalPrefs = context.getSharedPreferences("global_glass_perfs", Context.MODE_PRIVATE);
        pseudoUuid = globalPrefs.getString("phone_pseudo_uuid", "");
        if (TextUtils.isEmpty(pseudoUuid)) {
            pseudoUuid = UUID.randomUUID().toString();
            // commit blocks until the new UUID is written to disk.
            globalPrefs.edit().putString("phone_pseudo_uuid", pseudoUuid).commit();
        }
        GlassLog.debugFormat("Settings", "pseudo phone uuid: %s", pseudoUuid);
        restoreCurrentDevicePrefs();
    }

    /** 增加蓝牙开启状态的计数值 */
    @SuppressLint("ApplySharedPref")
    public synchronized void increaseBleOpenCount() {
        int retainCount = globalPrefs.getInt("ble_open_count", 0);
        globalPrefs.edit().putInt("ble_open_count", retainCount + 1).commit();
    }

    /** 减少蓝牙开启状态的计数值 */
    @SuppressLint("ApplySharedPref")
    public synchronized void decreaseBleOpenCount() {
        int retainCount = globalPrefs.getInt("ble_open_count", 0);
        // The count never goes below zero; a decrease at zero is only logged.
        if (retainCount > 0) {
            globalPrefs.edit().putInt("ble_open_count", retainCount - 1).commit();
        } else {
            GlassLog.infoFormat("Settings", "wrong reference count: %d", retainCount);
        }
    }

    /** 重置蓝牙开启状态的计数值为0 */
    @SuppressLint("ApplySharedPref")
    public synchronized void resetBleOpenCount() {
        globalPrefs.edit().putInt("ble_open_count", 0).commit();
    }

    /** 获取蓝牙开启状态的计数值 */
    public synchronized int getBleOpenCount() {
        return globalPrefs.getInt("ble_open_count", 0);
    }

    /** 清除保存的当前设备的信息 */
    @SuppressLint("ApplySharedPref")
    public void clearCurrentDevice() {
        GlassLog.verbose("Settings", "clearCurrentDevice whitch address is : %s, name: %s");
        // Clears the global pointer first, then blanks the update-check keys in the old device's
        // file through edit(), and only then drops devicePrefs; per-device reads give defaults
        // until a device is set again.
        globalPrefs.edit().putString("current_device", "").commit();
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putString("update_last_check_timestamp", "");
            editor.putString("update_has_new_rom", Boolean.toString(false));
            editor.commit();
        }
        devicePrefs = null;
    }

    /** 设置当前绑定设备的mac地址 */
    @SuppressLint("ApplySharedPref")
    public synchronized void setCurrentDevice(String mac) {
        if (TextUtils.isEmpty(mac)) {
            GlassLog.warn("Settings", "address is empty");
            return;
        }
        // Colons are stripped and letters lowercased; getDevicePrefs applies the same rule, so
        // both reach the same glass_settings_ file.
        String addressKey = mac.replace(":", "").toLowerCase();
        globalPrefs.edit().putString("current_device", addressKey).commit();
        restoreCurrentDevicePrefs();
    }

    /** 设置字符串到对应key，sync为true时同步提交 */
    @SuppressLint("ApplySharedPref")
    public void putString(String key, String value, boolean sync) {
        // devicePrefs is read once into a local so a concurrent clearCurrentDevice can't null it
        // between the check and the edit; with no device the value is dropped without notice.
        SharedPreferences prefs = devicePrefs;
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        if (sync) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /** 根据保存的当前设备地址加载设备配置 */
    @SuppressLint("ApplySharedPref")
    public synchronized void restoreCurrentDevicePrefs() {
        String address = globalPrefs.getString("current_device", null);
        // With no recorded device, devicePrefs keeps whatever value it already had.
        if (TextUtils.isEmpty(address)) {
            GlassLog.warn("Settings", "no bond address");
            return;
        }
        String prefKey = "glass_settings_" + address;
        devicePrefs = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
    }

    /** 获取对应key的字符串值 */
    public String getStringValue(String key) {
        SharedPreferences prefs = devicePrefs;
        if (prefs == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        SharedPreferences prefs = devicePrefs;
        if (prefs == null) {
            return defaultValue;
        }
        return prefs.getString(key, defaultValue);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        if (devicePrefs == null) {
            return defaultValue;
        }
        return getString(key, defaultValue);
    }

    /**
     * Returns null when no device is set, so callers must check before writing, as
     * clearCurrentDevice does.
     */
    public SharedPreferences.Editor edit() {
        SharedPreferences prefs = devicePrefs;
        return prefs != null ? prefs.edit() : null;
    }

    /** 获取保存的设备的名字 */
    public String getBondDeviceName(String address) {
        String name = "";
        // Works for any address, not only the current device, and leaves devicePrefs untouched; an
        // address never stored yields an empty name.
        SharedPreferences prefs = getDevicePrefs(address);
        if (prefs != null) {
            name = prefs.getString("bond_device_name", "");
        }
        return name;
    }

    public SharedPreferences getDevicePrefs(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        String addressKey = address.replace(":", "").toLowerCase();
        String prefKey = "glass_settings_" + addressKey;
        return context.getSharedPreferences(prefKey, Context.MODE_PRIVATE);
    }

    /** 获取手机的伪uuid */
    public String getUuid() {
        return pseudoUuid;
    }
}
