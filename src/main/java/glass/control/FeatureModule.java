/*
 * Sequenced sync module for the "photo" service, used by the capture, media-count, video and
 * live-streaming scenes. init must be called before getInstance, which otherwise returns null.
 */
package glass.control;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenvevio.glass.sdk.framework.SyncData;

import app.ble.exception.BleException;
import glass.GlassLog;

public class FeatureModule extends SequenceSyncModule {
  @SuppressLint("StaticFieldLeak")
  private static FeatureModule instance = null;

  @Override
  protected void onConnectivityChanged(boolean connected) {
    // Calling super first lets the base class wake any blocked sendAndWait callers on a
    // disconnect.
    super.onConnectivityChanged(connected);

    GlassLog.debugFormat("FeatureModule", "connect state: %b", connected);
  }

  public void takePhoto() throws BleException {
    SyncData req = new SyncData();
    req.putInt("type", 1);
    // The reply content is ignored; only a failure or timeout, thrown as BleException, reaches the
    // caller.
    sendAndWait(req);
  }

  public void startRecording() throws BleException {
    SyncData req = new SyncData();
    req.putInt("type", 2);
    sendAndWait(req);
  }

  private FeatureModule(Context context) {
    super("photo", context);
  }

  public static FeatureModule getInstance() {
    return instance;
  }

  public static void init(Context context) {
    // Each call replaces the instance, and the application context is stored rather than the one
    // passed in.
    instance = new FeatureModule(context.getApplicationContext());
  }
}
