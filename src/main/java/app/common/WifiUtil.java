/*
 * Wi-Fi and connectivity queries built on WifiManager and ConnectivityManager, plus a credential
 * holder that Gson maps to the JSON keys ssid and password. Hotspot state and hotspot SSID are
 * reached by reflection on WifiManager methods looked up by name. Any failure there is logged or
 * printed and turned into null or false. The connectivity checks fetch the system service on each
 * call and treat a missing manager as not connected.
 */
package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.log.Logger;
import glass.storage.GlassNetworkInfo;

public class WifiUtil {

    public static class WifiCredential {
        @SerializedName("ssid")
        public String ssid;

        @SerializedName("password")
        public String password;
    }

    public static WifiCredential toWifiCredential(@NonNull GlassNetworkInfo glassNetworkInfo) {
        WifiCredential credential = new WifiCredential();
        credential.ssid = glassNetworkInfo.getSsid();
        credential.password = glassNetworkInfo.getPassword();
        return credential;
    }

    /**
     * Gets the hotspot SSID through 'getWifiApConfiguration'. If the
     * configuration has no SSID, tries to get it by reflection on
     * field: 'mWifiApProfile'.
     */
    public static String getWifiApSsid(WifiManager wifiManager) {
        try {
            // get ssid through 'getWifiApConfiguration'
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            if (method == null) {
                return null;
            }
            Object config = method.invoke(wifiManager);
            if (config == null) {
                return null;
            }
            WifiConfiguration wifiConfig = (WifiConfiguration) config;
            // A configuration that has an SSID returns it unchanged. Only a null SSID falls
            // through to the profile field.
            if (wifiConfig.SSID != null) {
                return wifiConfig.SSID;
            }

            // try to get ssid through 'mWifiApProfile'
            Field wifiApProfileField = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            if (wifiApProfileField == null) {
                return null;
            }
            wifiApProfileField.setAccessible(true);
            Object wifiApProfile = wifiApProfileField.get(wifiConfig);
            wifiApProfileField.setAccessible(false);
            if (wifiApProfile == null) {
                return null;
            }
            // The value is read from a field named SSID on whatever class the profile object has,
            // then cast to String.
            Field configSsidField = wifiApProfile.getClass().getDeclaredField("SSID");
            configSsidField.setAccessible(true);
            Object ssidStr = configSsidField.get(wifiApProfile);
            if (ssidStr == null) {
                return null;
            }
            configSsidField.setAccessible(false);

            return (String) ssidStr;
        } catch (Exception e) {
            Logger.error("NetUtils", "get wifiAp ssid failed", e.getMessage());
        }
        return null;
    }

    public static String getConnectedWifiSsid(WifiManager wifiManager) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // An IP address of 0 is treated as not connected, so null is returned even when the info
        // reports an SSID.
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        // The platform reports a UTF-8 SSID wrapped in double quotes. Only one leading and
        // trailing quote pair is removed, so "Home" becomes Home.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /*Check Wifi Hotspot is enabled*/
    public static boolean isWifiApEnabled(Context context) {
        try {
            WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getMethod finds public methods, including inherited ones. Every exception, a missing
            // method included, ends in false after the stack trace is printed.
            Method method = wifimanager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(wifimanager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Check if there is any connectivity to a Mobile network
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager connManager =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (connManager != null) {
            // Uses the per-type lookup, so mobile can report connected even when another network
            // is the active one.
            NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            connected = mobileInfo != null && mobileInfo.isConnected();
        }

        return connected;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean available = false;

        if (connManager != null) {
            // Looks only at the active network and asks whether it is available, a looser test
            // than the isConnected checks used elsewhere.
            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            available = activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        }

        return available;
    }

    /**
     * Check if there is any connectivity to a Wifi network
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;

        if (connManager != null) {
            NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            connected = wifiInfo != null && wifiInfo.isConnected();
        }

        return connected;
    }

    public static boolean isWifiEnabled(Context context) {
        // Reports only whether the Wi-Fi radio is on, not whether a network is joined.
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            return wm.isWifiEnabled();
        } else {
            return false;
        }
    }
}
