/*
 * Queries the wifi service with a type 3 request and builds a HotspotInfo from the reply only when
 * the reported state is 2 and an SSID is present; otherwise it returns null.
 */
package glass.control;

import android.text.TextUtils;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;

public class HotspotInfoScene implements Callable<HotspotInfo> {

  @Override
  public HotspotInfo call() throws BleException {
    SyncData req = new SyncData();
    req.putInt("type", 3);
    SyncData rsp = WifiModule.getInstance().sendAndWait(req);

    int state = rsp.getInt("hotspot_state");

    String ip = rsp.getString("ip");
    String ssid = rsp.getString("ssid");
    // A missing port is passed on as -1.
    int port = rsp.getInt("tcp_channel_port", -1);
    // An empty or missing IP is replaced by a fixed default address, so a returned HotspotInfo
    // always carries an IP.
    if (TextUtils.isEmpty(ip)) ip = "192.168.43.1";
    if (state == 2 && !TextUtils.isEmpty(ssid)) {
      return new HotspotInfo(ip, ssid, port);
    }

    return null;
  }
}
