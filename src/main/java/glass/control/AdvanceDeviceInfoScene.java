/*
 * Asks the glasses, through the system status module, for volume, mute, video mode, video quality
 * and the icio flag, and sends the phone's current time and time zone with the request. The
 * blocking reply is copied into an AdvanceDeviceInfo. SystemStatusModule.init must have run first,
 * and a send failure or timeout reaches the caller as the BleException thrown by sendAndWait.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import glass.GlassLog;

public class AdvanceDeviceInfoScene implements Callable<AdvanceDeviceInfo> {
  @Override
  public AdvanceDeviceInfo call() throws Exception {
    GlassLog.debug("GetAdvanceDeviceInfoScene", "request system status");
    SyncData req = new SyncData();
    req.putInt("type", 1);

    req.putLong("phone_time", System.currentTimeMillis());
    req.putString("phone_time_zone", TimeZone.getDefault().getID());

    // Flags selecting which properties the device should report back
    req.putInt("mute_audio", 1);
    req.putInt("systemVolume", 1);
    req.putInt("video_mode", 1);
    req.putInt("videoQuality", 1);
    req.putBoolean("icio", true);

    SyncData rsp = SystemStatusModule.getInstance().sendAndWait(req);
    AdvanceDeviceInfo result = new AdvanceDeviceInfo();
    result.systemVolume = rsp.getInt("systemVolume");
    // Mute is true only when the reply carries exactly 1; a missing key counts as not muted.
    result.muteAudio = rsp.getInt("mute_audio", 0) == 1;
    result.videoMode = rsp.getInt("video_mode", 0);
    // Missing keys fall back to "high" quality and to the indicator being on.
    result.videoQuality = rsp.getString("videoQuality", "high");
    result.cameraIndicatorOn = rsp.getBoolean("icio", true);
    return result;
  }
}
