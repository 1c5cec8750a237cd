/*
 * Lists the analytics event kinds, each tied to a fixed numeric code.
 */
package app.stats;

/**
 * Kinds of analytics events, with the code the report carries as "et".
 */
public enum EventType {
  PAGE_VIEW(1),
  SESSION_ENV(2),
  ERROR(3),
  CUSTOM(1000),
  NETWORK_MONITOR(1004),
  NETWORK_DETECTOR(1005);

  /**
   * The number goes into reports as it is, so changing one changes what the reports carry.
   */
  private final int code;

  EventType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
