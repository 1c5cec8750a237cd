/*
 * Static helpers for analytics fields. Version and install state come from PackageManager, while
 * the event index, activation flag and time offset live in the preferences that
 * StatsRegistry.prefs returns.
 */
package statsutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.share.receiver.StatsRegistry;

/**
 * App, install and counter values the analytics events carry.
 */
public final class CommonUtils {
  private CommonUtils() {
  }

  /**
   * Returns null when the package lookup fails, so callers then get a null version and a false
   * new-client answer.
   */
  private static PackageInfo packageInfo(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  public static String getAppVersion(Context context) {
    PackageInfo info = packageInfo(context);
    return info == null ? null : info.versionName;
  }

  public static boolean isNotEmpty(String text) {
    // Whitespace-only text counts as empty, so "  " gives false.
    return text != null && text.trim().length() > 0;
  }

  /** Index of the next event: 1, 2, 3, ... over the life of the install. */
  public static synchronized int getEventIndex(Context context) {
    SharedPreferences prefs = StatsRegistry.prefs(context);
    // A missing key counts as 0, so the first call stores and returns 1; commit is synchronous, so
    // the new index is persisted before it is returned.
    int index = prefs.getInt("idx", 0) + 1;
    prefs.edit().putInt("idx", index).commit();
    return index;
  }

  /** 1 for the first call of an install (its activation), 0 after. */
  public static synchronized int getActivateState(Context context) {
    SharedPreferences prefs = StatsRegistry.prefs(context);
    if (prefs.getBoolean("activated", false)) {
      return 0;
    }
    prefs.edit().putBoolean("activated", true).commit();
    return 1;
  }

  /** Server time less client time in seconds, as last learnt from the server (0 until then). */
  public static long getTimeOffset(Context context, boolean refresh) {
    return StatsRegistry.prefs(context).getLong("dts", 0);
  }

  public static String getOsName(Context context) {
    // The context is not used; the name joins "Android " with the release string, for example
    // "Android 13".
    return "Android " + Build.VERSION.RELEASE;
  }

  /** A fresh install, not an update of an earlier one. */
  public static boolean isNewClient(Context context) {
    PackageInfo info = packageInfo(context);
    // An install that was never updated has equal first-install and last-update times; any update
    // makes them differ.
    return info != null && info.firstInstallTime == info.lastUpdateTime;
  }
}
