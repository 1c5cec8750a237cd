/*
 * Reports a throwable as an error event, storing its printed stack trace and an error type. For
 * error types 2 and 3 it also adds environment data tied to the given thread.
 */
package app.stats;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.StatsOptions;

import statsutil.EnvReporter;
import statsutil.JsonUtils;

public class ErrorEvent extends BaseEvent {
  private int stackLimit = 100;
  private int errorType; // "ea"
  private String errorStack; // "er"
  private Thread thread = null;

  public ErrorEvent(Context context, int currentSessionIndex, int errorType, Throwable e,
      Thread t, StatsOptions options) {
    super(context, currentSessionIndex, options);
    captureStack(errorType, e);
    this.thread = t;
  }

  public ErrorEvent(Context context, int currentSessionIndex, int errorType, Throwable e,
      StatsOptions options) {
    super(context, currentSessionIndex, options);
    captureStack(errorType, e);
  }

  private void captureStack(int errorType, Throwable e) {
    // With a null throwable nothing is stored: er stays null and ea stays 0, whatever errorType
    // was passed.
    if (e != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      this.errorStack = sw.toString();
      this.errorType = errorType;
      // The writer is closed only after the text has been copied out.
      pw.close();
    }
  }

  @Override
  public EventType getEventType() {
    return EventType.ERROR;
  }

  @Override
  public boolean fillPayload(JSONObject values) throws JSONException {
    JsonUtils.putString(values, "er", errorStack);
    values.put("ea", errorType);
    if (errorType == 2 || errorType == 3) {
      // thread is null when the constructor without a thread was used.
      new EnvReporter(context).appendEnv(values, thread);
    }
    return true;
  }
}
