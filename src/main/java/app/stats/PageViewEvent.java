/*
 * Page view event carrying the page id, the referrer and an optional duration.
 */
package app.stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.StatsOptions;

import statsutil.JsonUtils;

public class PageViewEvent extends BaseEvent {
  String referrer;    // "rf"
  String pageId;      // "pi"
  /**
   * Boxed; null means no duration is written.
   */
  Long duration;      // "du"

  public PageViewEvent(Context context, String referrer, String pageId, int currentSessionIndex,
      Long duration, StatsOptions options) {
    // currentSessionIndex goes to the base constructor and is written as si.
    super(context, currentSessionIndex, options);
    this.referrer = referrer;
    this.pageId = pageId;
    this.duration = duration;
  }

  @Override
  public EventType getEventType() {
    return EventType.PAGE_VIEW;
  }

  @Override
  public boolean fillPayload(JSONObject values) throws JSONException {
    JsonUtils.putString(values, "pi", pageId);
    JsonUtils.putString(values, "rf", referrer);
    // Only a non-null duration writes du; zero is still written.
    if (duration != null) {
      values.put("du", duration);
    }
    return true;
  }
}
