/*
 * Holds a custom event's id and its body, either a JSON array of strings or a JSON object of key
 * values, and compares payloads by their text form.
 */
package app.stats;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventPayload {
  public String eventId;           // ei
                                   // 1) JSONArray => ar
                                   // 2) JSONObject => kv
  public JSONArray jsonArray = null;
  public JSONObject jsonObject = null;

  public EventPayload() {

  }

  public EventPayload(String eventId, String[] args, Properties values) {
    this.eventId = eventId;
    // Properties win over args; with neither, the body is an empty object, so new
    // EventPayload("login", null, null) prints as login,{}.
    if (values != null) {
      jsonObject = new JSONObject(values);
      return;
    }

    if (args != null) {
      jsonArray = new JSONArray();
      for (String a : args) {
        jsonArray.put(a);
      }
      return;
    }

    jsonObject = new JSONObject();
  }

  @Override
  public boolean equals(Object eo) {
    if (eo == null) return false;

    if (this == eo) return true;

    if (eo instanceof EventPayload) {
      EventPayload other = (EventPayload) eo;
      // Equality and hashCode both use toString, so mutating the public fields changes the hash of
      // a payload already in a set.
      return this.toString().equals(other.toString());
    }

    return false;
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(32);
    sb.append(eventId);
    sb.append(",");
    if (jsonArray != null) {
      sb.append(jsonArray.toString());
    }
    if (jsonObject != null) {
      sb.append(jsonObject.toString());
    }
    return sb.toString();
  }
}
