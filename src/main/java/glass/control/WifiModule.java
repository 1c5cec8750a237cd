/*
 * Sequenced sync module for the "wifi" service. Besides handing replies to sendAndWait through the
 * base class, it converts unsolicited type 11 messages into GlassWifiConnectStateEvent broadcasts.
 * These use the same event and action that WifiConnectStateScene sends for its own replies. init
 * must run before getInstance returns anything but null.
 */
package glass.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvevio.glass.sdk.event.GlassWifiConnectStateEvent;
import com.zenvevio.glass.sdk.framework.SyncData;

import app.glass.core.GlassSdk;
import glass.GlassLog;

public class WifiModule extends SequenceSyncModule {
  @SuppressLint("StaticFieldLeak")
  private static WifiModule instance = null;

  /**
   * Copies IP, SSID, port and reason from the message into an event and broadcasts it locally
   * under "broadcast_data".
   */
  private void notifyWifiState(SyncData data) {
    String ip = data.getString("ip");
    String ssid = data.getString("ssid");
    // An absent port defaults to 0 here, unlike the -1 used by the request scenes.
    int tcpChannelPort = data.getInt("tcp_channel_port", 0);
    int reason = data.getInt("reason");
    GlassLog.debugFormat("WifiModule", "ip: %s, ssid: %s, reason: %s", ip, ssid, reason);

    GlassWifiConnectStateEvent event = new GlassWifiConnectStateEvent();
    event.ssid = ssid;
    event.ipAddress = ip;
    event.tcpChannelPort = tcpChannelPort;
    event.failReason = reason;

    Intent intent = new Intent("action.wifi.connect.state");
    intent.putExtra("broadcast_data", event);
    LocalBroadcastManager.getInstance(GlassSdk.getContext()).sendBroadcast(intent);
  }

  @Override
  protected void onReceive(SyncData data) {
    // Runs first, so a reply to a pending request is matched before dispatch by type.
    super.onReceive(data);
    int op = data.getInt("type");
    GlassLog.debugFormat("WifiModule", "onRetrive op: %d", op);

    // Only type 11 is handled; other types are logged and otherwise ignored here.
    switch (op) {
      case 11:
        notifyWifiState(data);
        break;
    }
  }

  private WifiModule(Context context) {
    super("wifi", context);
  }

  public static WifiModule getInstance() {
    return instance;
  }

  public static void init(Context context) {
    // Each call replaces the instance with one holding the context exactly as passed.
    instance = new WifiModule(context);
  }
}
