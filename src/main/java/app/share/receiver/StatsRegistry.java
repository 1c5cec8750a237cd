/*
 * Process-wide singleton that lazily builds this install's UserIdentity. It also hands out the
 * "stats" preferences file that it shares with AppInfo.
 */
package app.share.receiver;

import android.content.Context;
import android.content.SharedPreferences;

import mid.MidUtils;
import statsutil.UserIdentity;

/**
 * Keeps the analytics state of this install: the user identity, counters and flags.
 */
public final class StatsRegistry {
  private static StatsRegistry instance;
  private UserIdentity userIdentity;

  /**
   * Synchronized, so two threads making the first call at the same time still end up with a single
   * instance.
   */
  public static synchronized StatsRegistry getInstance(Context context) {
    if (instance == null) {
      instance = new StatsRegistry();
    }
    return instance;
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("stats", Context.MODE_PRIVATE);
  }

  /** The user is new (type 0) on the install's first run, returning (type 1) afterwards. */
  public synchronized UserIdentity getUserIdentity(Context context) {
    // Built once and cached, so the new-or-returning type is decided at most once per process. On
    // a fresh install the first call finds no "first_seen", gives type 0 and stores the current
    // time; the next process start then gives type 1.
    if (userIdentity == null) {
      SharedPreferences prefs = prefs(context);
      int userType = prefs.contains("first_seen") ? 1 : 0;
      if (userType == 0) {
        // apply writes to disk in the background, but the in-memory preferences see the key at
        // once.
        prefs.edit().putLong("first_seen", System.currentTimeMillis()).apply();
      }
      userIdentity = new UserIdentity(MidUtils.getUserId(context), MidUtils.getMacAddress(context), userType);
    }
    return userIdentity;
  }
}
