/*
 * Joining here finishes inside connect(): a configured network whose SSID was set in range
 * succeeds at once and any other fails, with no scan or association as on a device.
 */
package glasses;

import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's Wi-Fi radio: the open hotspots in range (the glasses open theirs), the
 * phone's own hotspot, and joining a network in range when the code asks the hidden
 * WifiManager.connect(int, ActionListener).
 */
@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {
    private static final Set<String> hotspotsInRange = new HashSet<>();
    private static boolean phoneApEnabled;
    private static String phoneApSsid;

    @Resetter
    public static synchronized void reset() {
        hotspotsInRange.clear();
        phoneApEnabled = false;
        phoneApSsid = null;
    }

    /** an open hotspot the phone can join from now on; null takes all away */
    public static synchronized void setInRange(String ssid, boolean inRange) {
        if (ssid == null) {
            hotspotsInRange.clear();
        } else if (inRange) {
            hotspotsInRange.add(ssid);
        } else {
            hotspotsInRange.remove(ssid);
        }
    }

    /** turns the phone's hotspot on or off and sends the AP state broadcast (13 on, 11 off) */
    public static void setPhoneAp(String ssid, boolean enabled) {
        phoneApSsid = ssid;
        phoneApEnabled = enabled;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                .putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? 13 : 11));
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return phoneApEnabled;
    }

    @Implementation
    protected WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = phoneApSsid;
        return config;
    }

    @Implementation
    protected void connect(int networkId, WifiManager.ActionListener listener) {
        String ssid = null;
        for (WifiConfiguration config : getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                ssid = config.SSID.replace("\"", "");
            }
        }
        boolean joinable;
        synchronized (ShadowWifiRadio.class) {
            joinable = ssid != null && hotspotsInRange.contains(ssid);
        }
        if (!joinable) {
            if (listener != null) {
                listener.onFailure(0);
            }
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        // getSSID() quotes it, as on a device
        shadowInfo.setSSID(ssid);
        shadowInfo.setNetworkId(networkId);
        try {
            shadowInfo.setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        setConnectionInfo(info);
        // Only one broadcast, already CONNECTED, is sent, where a device reports the steps in
        // between through several.
        NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo)
                .putExtra(WifiManager.EXTRA_WIFI_INFO, info));
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
