/*
 * Asks the glasses to join the given Wi-Fi network with a type 1 request on the wifi service. The
 * reply is reported both as the return value and as a local "action.wifi.connect.state" broadcast.
 * WifiModule broadcasts the same action for unsolicited type 11 notices, so listeners receive both
 * kinds in one stream.
 */
package glass.control;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.glass.core.GlassSdk;
import glass.GlassLog;

public class WifiConnectStateScene implements Callable<GlassWifiConnectStateEvent> {

  private String ssid;
  private String password;

  public WifiConnectStateScene(String ssid, String password) {
    this.ssid = ssid;
    this.password = password;
  }

  @Override
  public GlassWifiConnectStateEvent call() throws Exception {
    SyncData req = new SyncData();
    req.putInt("type", 1);
    req.putString("ssid", ssid);
    req.putString("password", password);

    SyncData data = WifiModule.getInstance().sendAndWait(req);
    String ip = data.getString("ip");
    String replySsid = data.getString("ssid");
    // A missing port is reported as -1 here, while WifiModule's unsolicited path defaults it to 0.
    int tcpChannelPort = data.getInt("tcp_channel_port", -1);
    int reason = data.getInt("reason");
    GlassLog.debugFormat("WifiConnectStateScene", "ip: %s, ssid: %s, reason: %s", ip, replySsid, reason);

    GlassWifiConnectStateEvent event = new GlassWifiConnectStateEvent();
    event.ssid = replySsid;
    event.ipAddress = ip;
    event.tcpChannelPort = tcpChannelPort;
    // The reply's reason code is passed through unchanged as the failure reason.
    event.failReason = reason;

    Intent intent = new Intent("action.wifi.connect.state");
    intent.putExtra("broadcast_data", event);
    LocalBroadcastManager.getInstance(GlassSdk.getContext()).sendBroadcast(intent);
    return event;
  }
}
