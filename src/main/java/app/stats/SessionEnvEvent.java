/*
 * Session environment event that adds the user type, an optional config object, a new client flag
 * and environment data; the base class leaves out av and ch for this type.
 */
package app.stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.StatsOptions;

import statsutil.CommonUtils;
import statsutil.EnvReporter;

/**
 * Session environment event
 */
public class SessionEnvEvent extends BaseEvent {
  private JSONObject config = null;
  private EnvReporter envReporter = null;

  public SessionEnvEvent(Context context, int currentSessionIndex, JSONObject config,
      StatsOptions options) {
    super(context, currentSessionIndex, options);
    envReporter = new EnvReporter(context);
    this.config = config;
  }

  @Override
  public EventType getEventType() {
    return EventType.SESSION_ENV;
  }

  @Override
  public boolean fillPayload(JSONObject values) throws JSONException {
    if (userIdentity != null) {
      // Writes ut again with the same value writeCommonFields already put.
      values.put("ut", userIdentity.getUserType());
    }
    if (config != null) {
      values.put("cfg", config);
    }
    if (CommonUtils.isNewClient(this.context)) {
      values.put("ncts", 1);
    }
    // No thread is passed, unlike error events.
    envReporter.appendEnv(values, null);
    return true;
  }
}
