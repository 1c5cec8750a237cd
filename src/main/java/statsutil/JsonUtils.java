/*
 * A static JSON helper that leaves out blank values.
 */
package statsutil;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
  private JsonUtils() {
  }

  /** Puts the value unless it is null or empty. */
  public static void putString(JSONObject json, String key, String value) {
    // Blank text counts as empty, so " " is skipped too; a failed put is printed and ignored.
    if (CommonUtils.isNotEmpty(value)) {
      try {
        json.put(key, value);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
