/*
 * Sets the glasses' system volume with a type 3 request on the system status module. It returns
 * true once a reply arrives, and false, after logging, when sendAndWait throws BleException.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import glass.GlassLog;

public class SetSystemVolumeScene implements Callable<Boolean> {

  private int volume;

  public SetSystemVolumeScene(int volume) {
    this.volume = volume;
  }

  @Override
  public Boolean call() throws Exception {
    SyncData req = new SyncData();
    req.putInt("type", 3);

    // The volume is sent as given; no range is enforced here.
    req.putInt("systemVolume", volume);
    try {
      SystemStatusModule.getInstance().sendAndWait(req);
      return true;
    } catch (BleException e) {
      GlassLog.warnWithStack("SetSystemVolumeScene", "set volume failed. ", e);
      return false;
    }
  }
}
