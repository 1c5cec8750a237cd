package app.stats;

import android.content.Context;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.ConfigFiles;
import app.share.receiver.StatsOptions;

/**
 * User define event
 */
public class CustomEvent extends BaseEvent {
  protected EventPayload payload;
  /**
   * Only positive values are written as "du"; the default -1 keeps the key out.
   */
  private long duration = -1;


  /**
   * Create a custom event with the given event id.
   * @param context    Caller's context
   * @param eventId    Id of the event
   */
  public CustomEvent(Context context, int currentSessionIndex, String eventId,
      StatsOptions options) {
    super(context, currentSessionIndex, options);
    this.payload = new EventPayload();
    this.payload.eventId = eventId;
  }

  /**
   * Loads the properties configured for this event id and adds them to the kv
   * properties
   */
  private void mergeProperties() {
    if (payload.eventId != null) {
      Properties values = ConfigFiles.loadProperties(payload.eventId);
      if (values != null && values.size() > 0) {
        // An absent or empty kv object is replaced outright. Otherwise configured values overwrite
        // keys of the same name.
        if (payload.jsonObject == null || payload.jsonObject.length() == 0) {
          payload.jsonObject = new JSONObject(values);
        } else {
          for (Map.Entry<Object, Object> entry : values.entrySet()) {
            try {
              payload.jsonObject.put(entry.getKey().toString(), entry.getValue());
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }

  @Override
  public EventType getEventType() {
    return EventType.CUSTOM;
  }

  /**
   * Writes the event id, the duration and the payload into the json object.
   *
   * @return always true
   */
  @Override
  public boolean fillPayload(JSONObject values) throws JSONException {
    // event id: 必须要
    values.put("ei", payload.eventId);

    // duration: 可选
    if (duration > 0) {
      values.put("du", duration);
    }

    String payloadName;
    Object payloadBody;
    // An array body takes precedence and never picks up the configured properties; only the kv
    // branch merges them.
    if (payload.jsonArray != null) {
      payloadName = "ar";
      payloadBody = payload.jsonArray;
    } else {
      payloadName = "kv";
      mergeProperties();
      payloadBody = payload.jsonObject;
    }
    // If jsonObject is still null here, org.json put with a null value stores nothing, so no "kv"
    // key is written.
    values.put(payloadName, payloadBody);
    return true;
  }

  public EventPayload getPayload() {
    return payload;
  }
}
