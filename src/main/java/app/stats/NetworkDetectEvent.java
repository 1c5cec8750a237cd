/*
 * Network detection event sent with session index 0 and the shared defaultOptions, whose app key
 * replaces the context's in ky.
 */
package app.stats;

import android.content.Context;

import org.json.JSONObject;

import app.share.receiver.AppInfo;
import app.share.receiver.StatsOptions;

import statsutil.JsonUtils;

public class NetworkDetectEvent extends BaseEvent {

  public NetworkDetectEvent(Context context) {
    super(context, 0, defaultOptions);
  }

  @Override
  public EventType getEventType() {
    return EventType.NETWORK_DETECTOR;
  }

  @Override
  public boolean fillPayload(JSONObject values) {
    // The context's own app key still goes out here, under actky.
    JsonUtils.putString(values, "actky", AppInfo.getAppKey(context));
    return true;
  }

  public static final StatsOptions defaultOptions = new StatsOptions();

  static {
    defaultOptions.setAppKey("YOUR_APP_KEY");
  }
}
