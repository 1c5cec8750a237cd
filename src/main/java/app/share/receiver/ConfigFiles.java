/*
 * Reads one event's properties asset into a Properties object, or returns null when that fails.
 */
package app.share.receiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import app.common.AppProperties;

/**
 * Properties configured for an event id, from the asset stats/&lt;event id&gt;.properties.
 */
public final class ConfigFiles {
  private ConfigFiles() {
  }

  public static Properties loadProperties(String eventId) {
    // Try-with-resources closes the stream on both paths; for event id "share_click" the asset
    // opened is stats/share_click.properties.
    try (InputStream in = AppProperties.getInstance().getContext().getAssets()
        .open("stats/" + eventId + ".properties")) {
      Properties properties = new Properties();
      properties.load(in);
      return properties;
    } catch (IOException e) {
      // A missing or unreadable asset gives null, not an empty Properties, so every caller has to
      // check for null.
      return null;
    }
  }
}
