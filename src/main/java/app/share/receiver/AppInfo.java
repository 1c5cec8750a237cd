/*
 * Collects the values that each stats event is stamped with. Two come from the manifest meta-data,
 * one from the "stats" preferences and one from MidManager.
 */
package app.share.receiver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import mid.MidManager;

/**
 * The app-level values every event carries: app key and channel from the manifest's meta-data,
 * the custom user id and the device id.
 */
public final class AppInfo {
  /**
   * Private constructor: the class has only static methods.
   */
  private AppInfo() {
  }

  /**
   * Looks the name up in the package's meta-data bundle; it returns null when the bundle is
   * absent, the name is missing or the package lookup fails.
   */
  private static String metaData(Context context, String name) {
    try {
      ApplicationInfo info = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      return info.metaData == null ? null : info.metaData.getString(name);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static String getAppKey(Context context) {
    return metaData(context, "TA_APPKEY");
  }

  public static String getChannel(Context context) {
    return metaData(context, "InstallChannel");
  }

  public static String getCustomUserId(Context context) {
    // Reads key "cui" from the same "stats" file that StatsRegistry opens; the result is null
    // until a value is stored there.
    return StatsRegistry.prefs(context).getString("cui", null);
  }

  public static String getMid(Context context) {
    return MidManager.getInstance(context).getMidRecord().getMid();
  }
}
