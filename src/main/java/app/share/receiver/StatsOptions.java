/*
 * Plain mutable bean of per-event settings.
 */
package app.share.receiver;

/**
 * Per-event overrides of the app key, channel and version, and the important flag.
 */
public class StatsOptions {
  /**
   * The strings start as null and important starts as false; of these fields, only appKey has a
   * setter.
   */
  private String appKey;
  private String channel;
  private String appVersion;
  private boolean important;

  public String getAppKey() {
    return appKey;
  }

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public String getChannel() {
    return channel;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public boolean isImportant() {
    return important;
  }
}
