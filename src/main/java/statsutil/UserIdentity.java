/*
 * An immutable value set once in the constructor and read through getters; no field is checked, so
 * any of the strings may be null.
 */
package statsutil;

/**
 * Who the events come from: user id, MAC address and user type (0 new, 1 returning).
 */
public final class UserIdentity {
  private final String uid;
  private final String mac;
  private final int userType;

  public UserIdentity(String uid, String mac, int userType) {
    this.uid = uid;
    this.mac = mac;
    this.userType = userType;
  }

  public String getUid() {
    return uid;
  }

  public String getMac() {
    return mac;
  }

  public int getUserType() {
    return userType;
  }
}
