/*
 * Sets the capture mode on the photo service with a type 4 request carrying the given mode under
 * "videoMode". It returns true on a reply and false, with a logged stack, when sendAndWait throws
 * BleException.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import glass.GlassLog;

public class ShootModeScene implements Callable<Boolean> {

  private int mode;

  public ShootModeScene(int mode) {
    this.mode = mode;
  }

  @Override
  public Boolean call() throws Exception {
    SyncData req = new SyncData();
    req.putInt("type", 4);

    req.putInt("videoMode", mode);
    try {
      FeatureModule.getInstance().sendAndWait(req);
      return true;
    } catch (BleException e) {
      GlassLog.warnWithStack("ShootModeScene", "block send failed. ", e);
      return false;
    }
  }
}
