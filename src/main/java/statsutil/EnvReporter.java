/*
 * Writes the device model, maker, OS release and SDK level, language, time zone and screen size
 * into an event's JSON, plus the thread name when a thread is given.
 */
package statsutil;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device and environment fields to an event.
 */
public class EnvReporter {
  private final Context context;

  public EnvReporter(Context context) {
    this.context = context;
  }

  public void appendEnv(JSONObject json, Thread thread) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // JsonUtils.putString skips null or blank values, so a missing field is left out of the JSON
    // and not stored as empty.
    JsonUtils.putString(json, "md", Build.MODEL);
    JsonUtils.putString(json, "mf", Build.MANUFACTURER);
    JsonUtils.putString(json, "ov", Build.VERSION.RELEASE);
    JsonUtils.putString(json, "lg", Locale.getDefault().getLanguage());
    JsonUtils.putString(json, "tz", TimeZone.getDefault().getID());
    // Screen size is width*height in pixels, for example 1080*2340.
    JsonUtils.putString(json, "sr", metrics.widthPixels + "*" + metrics.heightPixels);
    try {
      // The SDK level is an int, so it is put directly rather than through putString.
      json.put("os", Build.VERSION.SDK_INT);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (thread != null) {
      JsonUtils.putString(json, "tn", thread.getName());
    }
  }
}
