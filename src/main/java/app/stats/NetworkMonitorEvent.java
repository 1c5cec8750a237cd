/*
 * Network monitoring event that reports the OS name, the client name and a service parameter set
 * after construction.
 */
package app.stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.StatsOptions;
import app.share.receiver.UserInfoHolder;

import statsutil.CommonUtils;
import statsutil.JsonUtils;

public class NetworkMonitorEvent extends BaseEvent {
  private String clientName = null;
  private String serviceParam = null;
  private static String osName;

  public NetworkMonitorEvent(Context context, int currentSessionIndex, StatsOptions options) {
    super(context, currentSessionIndex, options);
    this.clientName = UserInfoHolder.getInstance(context).getClientName();
    // osName is static: the first instance reads it and later ones reuse it.
    if (osName == null) {
      osName = CommonUtils.getOsName(context);
    }
  }

  @Override
  public EventType getEventType() {
    return EventType.NETWORK_MONITOR;
  }

  @Override
  public boolean fillPayload(JSONObject values) throws JSONException {
    JsonUtils.putString(values, "op", osName);
    JsonUtils.putString(values, "cn", this.clientName);
    // org.json removes the key when the value is null, so sp is left out until setServiceParam
    // gets a non-null value.
    values.put("sp", this.serviceParam);
    return true;
  }

  public void setServiceParam(String serviceParam) {
    this.serviceParam = serviceParam;
  }
}
