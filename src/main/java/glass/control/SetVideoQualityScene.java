/*
 * Sends a video quality string to the photo service with a type 5 request, reporting a reply as
 * true and a logged BleException as false.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import glass.GlassLog;

public class SetVideoQualityScene implements Callable<Boolean> {

  private String quality;

  public SetVideoQualityScene(int index) {
    // Index 0 maps to "high" and 1 to "1080p"; any other index leaves quality null.
    switch (index) {
      case 0:
        quality = "high";
        break;
      case 1:
        quality = "1080p";
        break;
    }
  }

  @Override
  public Boolean call() {
    SyncData req = new SyncData();
    req.putInt("type", 5);

    req.putString("videoQuality", quality);
    try {
      FeatureModule.getInstance().sendAndWait(req);
      return true;
    } catch (BleException e) {
      GlassLog.warnWithStack("SetVideoQualityScene", "set video quality failed. ", e);
      return false;
    }
  }
}
