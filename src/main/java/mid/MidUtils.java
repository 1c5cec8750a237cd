/*
 * Static helpers used by the device-id stores. encode and decode convert a record to and from its
 * stored Base64 form, with null in and null on failure. The other methods check permissions and
 * text and read the device values, the Android ID and the Wi-Fi MAC address, that a record can
 * carry.
 */
package mid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the device-id stores: the stored record's encoding, permission checks and the device
 * values a record is stamped with.
 */
public final class MidUtils {
    /** Encodes a record for storage (Base64 of its UTF-8 bytes). */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // NO_WRAP keeps the output on one line without trailing newlines; for example, "ab"
            // becomes "YWI=".
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure is logged and turned into null rather than thrown.
            Log.w("MID", e);
            return null;
        }
    }

    /** The reverse of {@link #encode}; null and undecodable input give null. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Input that is not valid Base64 makes decode throw, which the catch below turns into
            // null.
            return new String(Base64.decode(text, Base64.NO_WRAP), "UTF-8");
        } catch (Exception e) {
            Log.w("MID", e);
            return null;
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also counts this app's own permissions, so it works outside
        // an IPC call.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isNotEmpty(String text) {
        // Whitespace-only text counts as empty: "  " gives false.
        return text != null && text.trim().length() > 0;
    }

    /** A mid is valid when it is set and not the default "0". */
    public static boolean isValidMid(String mid) {
        // The "0" comparison is exact, so " 0" counts as valid while "0", null and "" do not.
        return isNotEmpty(mid) && !"0".equals(mid);
    }

    /** Puts the value unless it is empty. */
    public static void putJson(JSONObject json, String key, String value) throws JSONException {
        if (isNotEmpty(value)) {
            // Null or blank values leave the key absent, so the JSON never holds an empty string
            // for it.
            json.put(key, value);
        }
    }

    public static String getUserId(Context context) {
        // The value of Settings.Secure.ANDROID_ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        // Without ACCESS_WIFI_STATE this returns null up front rather than letting the Wi-Fi call
        // fail.
        if (!hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The application context is used for the Wi-Fi service; null means no Wi-Fi service on
        // the device.
        return wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
    }
}
