/*
 * Asks the photo service to stop live streaming with a type 7 request. Any exception is logged by
 * its message only and turned into false, while a reply of any content counts as success.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import glass.GlassLog;

public class StopRtmpLiveScene implements Callable<Boolean> {

  @Override
  public Boolean call() throws Exception {
    SyncData req = new SyncData();
    req.putInt("type", 7);

    try {
      FeatureModule.getInstance().sendAndWait(req);
      return true;
    } catch (Exception e) {
      GlassLog.warn("StopRtmpLiveScene", "stop rtmp live failed. " + e.getMessage());
      return false;
    }
  }
}
