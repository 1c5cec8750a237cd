/*
 * Base for stats events that turns one event into a JSON object. The constructor captures the
 * common metadata once, from the context, the optional StatsOptions and the stored user identity.
 * writeCommonFields later writes this metadata under short keys, then hands the same object to the
 * subclass's fillPayload. Subclasses supply only the event type and that payload; toJsonString is
 * the one-call route to a string.
 */
package app.stats;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.share.receiver.AppInfo;
import app.share.receiver.StatsOptions;
import app.share.receiver.StatsRegistry;

import mid.MidUtils;

import statsutil.CommonUtils;
import statsutil.JsonUtils;
import statsutil.UserIdentity;

/**
 * Base class of all events: writes the common fields into json and lets
 * the subclass add its own payload.
 */
public abstract class BaseEvent {
  private StatsOptions options = null;
  protected String appKey = null;    // "ky"
  protected String appVersion;       // "av"
  protected String channel = null;   // "ch"
  protected boolean important = false; // 判断是否为重要事件
  protected int index;               // "idx"

  protected UserIdentity userIdentity = null; // "ui"
  protected String clientUserId = null; // "cui"
  /**
   * Static, so one machine id is shared by all events and is reloaded only while the stored one is
   * not valid.
   */
  protected static String machineId; // "mid"

  protected Context context;
  protected long timestamp; // "ts", in seconds
  protected int sessionIndex = 0; // "si", session index

  BaseEvent(Context context, int currentSessionIndex, StatsOptions options) {
    this.context = context;
    // Integer division truncates to whole seconds, e.g. 12999 ms gives 12.
    this.timestamp = System.currentTimeMillis() / 1000;
    this.sessionIndex = currentSessionIndex;
    this.channel = AppInfo.getChannel(context);
    this.appVersion = CommonUtils.getAppVersion(context);
    this.appKey = AppInfo.getAppKey(context);

    // Non-empty option values override the context defaults read above; without options, important
    // stays false.
    if (options != null) {
      this.options = options;
      if (CommonUtils.isNotEmpty(options.getAppKey())) {
        appKey = options.getAppKey();
      }
      if (CommonUtils.isNotEmpty(options.getChannel())) {
        channel = options.getChannel();
      }
      if (CommonUtils.isNotEmpty(options.getAppVersion())) {
        appVersion = options.getAppVersion();
      }
      important = options.isImportant();
    }

    this.clientUserId = AppInfo.getCustomUserId(context);
    this.userIdentity = StatsRegistry.getInstance(context).getUserIdentity(context);

    // getEventType is called from this constructor, so overrides must not use subclass fields,
    // which are still unassigned here. Network detector events take the negated code of their type
    // instead of the index from CommonUtils.
    index = getEventType() != EventType.NETWORK_DETECTOR ? CommonUtils.getEventIndex(context) : -EventType.NETWORK_DETECTOR.getCode();

    if (!MidUtils.isValidMid(machineId)) {
      machineId = AppInfo.getMid(context);
      if (!CommonUtils.isNotEmpty(machineId)) {
        // Falls back to the string 0 when the context yields no machine id.
        machineId = "0";
      }
    }
  }

  public boolean writeCommonFields(JSONObject event) {
    try {
      JsonUtils.putString(event, "ky", appKey);
      event.put("et", getEventType().getCode());
      if (userIdentity != null) {
        event.put("ui", userIdentity.getUid());
        JsonUtils.putString(event, "mc", userIdentity.getMac());
        int userType = userIdentity.getUserType();
        event.put("ut", userType);
        // ia is written only for user type 0 while the activation state is 1.
        if (userType == 0 && CommonUtils.getActivateState(context) == 1) {
          event.put("ia", 1);
        }
      }
      JsonUtils.putString(event, "cui", clientUserId);

      // Session environment events carry no app version or channel.
      if (getEventType() != EventType.SESSION_ENV) {
        JsonUtils.putString(event, "av", appVersion);
        JsonUtils.putString(event, "ch", channel);
      }
      if (important) {
        event.put("impt", 1);
      }

      JsonUtils.putString(event, "mid", machineId);
      event.put("cch", "wxop");
      event.put("idx", index);
      event.put("si", sessionIndex);
      event.put("ts", timestamp);
      event.put("dts", CommonUtils.getTimeOffset(context, false));
      // The result of fillPayload becomes the result here; any throwable from the common fields or
      // the payload gives false.
      return fillPayload(event);
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Writes the event specific fields; called at the end of writeCommonFields().
   */
  public abstract boolean fillPayload(JSONObject values) throws JSONException;

  public abstract EventType getEventType();

  public long getTimestamp() {
    return timestamp;
  }

  public StatsOptions getOptions() {
    return options;
  }

  public Context getContext() {
    return context;
  }

  public boolean isImportant() {
    return important;
  }

  public String toJsonString() {
    try {
      JSONObject jobj = new JSONObject();
      // A false result is ignored, so a failure returns whatever fields were written before it.
      writeCommonFields(jobj);
      return jobj.toString();
    } catch (Throwable e) {
      return "";
    }
  }
}
