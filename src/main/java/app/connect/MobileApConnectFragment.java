/*
 * Works out the hotspot credential and glass address used when the glass joins the phone's own
 * hotspot, and returns them as a fragment result. On content ready it looks up a credential for
 * the phone hotspot's current SSID, posts a GlassConnectionInfo event and reads its fields right
 * after posting. If the glass already reports that SSID with an address, it finishes at once
 * without saving. Otherwise WifiApConnectFragment collects input, and an OK result is persisted
 * before finishing.
 */
package app.connect;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.WifiUtil;
import events.GlassConnectionInfo;
import app.eventbus.AppEventBus;
import app.fragment.AppContentFragment;
import app.gallery.cache.GsonHolder;
import app.hotspot.WifiApConnectFragment;
import app.log.Logger;
import app.glass.core.GlassSdk;
import glass.storage.GlassNetworkInfo;
import app.util.MiscUtils;

import com.google.gson.JsonSyntaxException;
import com.zenvevio.glass.R;
import com.zenvevio.glass.common.core.DataCenter;

public class MobileApConnectFragment extends AppContentFragment
{
    private static final String TAG = "MobileApConnectFragment";

    private WifiManager wifiManager;

    /**
     * A direct finish needs the phone hotspot on, non-empty glass ssid and ip, and a credential
     * whose ssid matches. Nothing new is learned, so it is not persisted. Otherwise the manual
     * form is prefilled with the credential when one exists.
     */
    private void connectOrAskManually()
    {
        WifiUtil.WifiCredential credential = findCurrentApInfo();
        GlassConnectionInfo info = new GlassConnectionInfo();
        AppEventBus.getDefault().post(info);
        if (WifiUtil.isWifiApEnabled(getContext()) &&
            !TextUtils.isEmpty(info.ipAddress) &&
            !TextUtils.isEmpty(info.ssid) &&
            credential != null && info.ssid.equals(credential.ssid))
        {
            Logger.logFormat(TAG, "glass already connected to %s", info.ssid);
            finishWithResult(credential.ssid, credential.password, info.ipAddress, info.tcpPort, false);
            return;
        }
        Logger.log(TAG, "glass has no internet, connect manually");
        Bundle bundle = new Bundle();
        if (credential != null)
        {
            bundle.putString("ssid", credential.ssid);
            bundle.putString("password", credential.password);
        }
        bundle.putString("title", getArguments().getString("title"));
        bundle.putBoolean("fragment_disable_transit_anim", true);
        startFragmentForResult(R.id.request_code_input_ap_info, WifiApConnectFragment.class, bundle);
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed. A parse failure is logged.
     */
    private WifiUtil.WifiCredential loadSavedApInfo()
    {
        DataCenter center = DataCenter.getInstance();
        // entry 2 holds the saved glass wifi credential as json
        String text = center.getOperator().getString(2);
        if (!MiscUtils.isEmptyString(text))
        {
            try
            {
                return GsonHolder.getGson().fromJson(text, WifiUtil.WifiCredential.class);
            }
            catch (JsonSyntaxException e)
            {
                Logger.logFormat(TAG, "info from json failed", e);
            }
        }
        return null;
    }

    /**
     * A null hotspot SSID counts as empty, which falls back to the saved credential. A match with
     * the saved ssid returns that credential, and anything else is looked up by ssid in storage.
     * Example: hotspot "abc", saved "xyz", storage holds "abc" gives the storage entry, and no
     * entry gives null.
     */
    private WifiUtil.WifiCredential findCurrentApInfo()
    {
        if (wifiManager == null)
        {
            return null;
        }
        String apSsid = WifiUtil.getWifiApSsid(wifiManager);
        if (TextUtils.isEmpty(apSsid))
        {
            apSsid = "";
        }
        WifiUtil.WifiCredential credential = loadSavedApInfo();
        String memorySsid = credential == null ? null : credential.ssid;
        if (TextUtils.isEmpty(apSsid))
        {
            return credential;
        }
        if (apSsid.equals(memorySsid))
        {
            return credential;
        }
        GlassNetworkInfo info = GlassSdk.getNetworkInfoStorage().findBySsid(apSsid);
        if (info != null)
        {
            return WifiUtil.toWifiCredential(info);
        }
        return null;
    }

    private void finishCancelled()
    {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * An empty ssid or ip returns without a result or finish, leaving this fragment open. The
     * bundle keys match those read back from WifiApConnectFragment's result.
     */
    private void finishWithResult(String ssid, String password, String ipAddress, int tcpPort, boolean persistent)
    {
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(ipAddress))
        {
            return;
        }
        if (persistent)
        {
            persistApInfo(ssid, password, ipAddress);
        }
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("password", password);
        bundle.putString("ip_address", ipAddress);
        bundle.putInt("tcp_channel_port", tcpPort);
        setResult(Activity.RESULT_OK, bundle);
        finish();
    }

    /**
     * Skipped while the SDK has no media save path. An existing record for the ssid is updated
     * rather than added again.
     */
    private void saveApRecord(String ssid, String password, String ipAddress)
    {
        GlassSdk sdk = GlassSdk.getInstance();
        if (!sdk.hasMediaSavePath())
        {
            return;
        }
        GlassNetworkInfo info = GlassSdk.getNetworkInfoStorage().findBySsid(ssid);
        if (info != null)
        {
            info.setPassword(password);
            info.setIpAddress(ipAddress);
            GlassSdk.getNetworkInfoStorage().updateNetwork(info);
        }
        else
        {
            info = new GlassNetworkInfo();
            info.setSsid(ssid);
            info.setPassword(password);
            info.setIpAddress(ipAddress);
            GlassSdk.getNetworkInfoStorage().saveNetwork(info);
        }
    }

    /**
     * Only ssid and password go to entry 2. The ip is kept in the storage record.
     */
    private void persistApInfo(String ssid, String password, String ipAddress)
    {
        WifiUtil.WifiCredential info = new WifiUtil.WifiCredential();
        info.ssid = ssid;
        info.password = password;
        DataCenter.getOperator().putString(2, GsonHolder.getGson().toJson(info));
        DataCenter.getOperator().flush();
        saveApRecord(ssid, password, ipAddress);
    }

    @Override
    protected void onContentReady()
    {
        Context global = getContext().getApplicationContext();
        wifiManager = (WifiManager) global.getSystemService(Context.WIFI_SERVICE);
        connectOrAskManually();
    }

    /**
     * Any request code other than the input form also finishes as cancelled.
     */
    @Override
    public void onFragmentFinish(int requestCode, int resultCode, Bundle arguments, Bundle data)
    {
        if (requestCode == R.id.request_code_input_ap_info)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                finishWithResult(data.getString("ssid"), data.getString("password"),
                    data.getString("ip_address"),data.getInt("tcp_channel_port"), true);
            }
            else
            {
                finishCancelled();
            }
        }
        else
        {
            finishCancelled();
        }
        super.onFragmentFinish(requestCode, resultCode, arguments, data);
    }

    @Override
    protected boolean isTranslucent()
    {
        return true;
    }

    @Override
    protected int getContentLayoutId()
    {
        return R.layout.layout_ap_connect_null_fragment;
    }
}
