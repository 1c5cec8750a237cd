/*
 * Switches the icio setting on the glasses on or off with a type 8 request through the system
 * status module. Unlike the other setter scenes, it does not catch BleException, so a failed send
 * or a timeout reaches the caller; on success it returns null.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import glass.GlassLog;

public class SetCameraIndicatorScene implements Callable<Void> {

  private boolean enabled;

  public SetCameraIndicatorScene(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public Void call() throws Exception {
    GlassLog.debugFormat("SetCameraIndicatorScene", "set camera indicator to %b", enabled);

    SyncData req = new SyncData();
    req.putInt("type", 8);
    req.putBoolean("icio", enabled);
    SystemStatusModule.getInstance().sendAndWait(req);
    return null;
  }
}
