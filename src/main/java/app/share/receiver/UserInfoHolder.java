/*
 * Lazily creates one holder per process, which reads the app's label once and returns it as the
 * client name.
 */
package app.share.receiver;

import android.content.Context;

/**
 * The client's name as the network events report it: the app's label.
 */
public final class UserInfoHolder {
  private static UserInfoHolder instance;
  private final String clientName;

  private UserInfoHolder(Context context) {
    clientName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  public static synchronized UserInfoHolder getInstance(Context context) {
    // Only the first caller's context is used; later calls return the cached holder and ignore the
    // context they pass.
    if (instance == null) {
      instance = new UserInfoHolder(context);
    }
    return instance;
  }

  public String getClientName() {
    return clientName;
  }
}
