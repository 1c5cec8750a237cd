/*
 * Builds an RTMP push URL for the glasses from a host, port and resolution, with a bitrate table
 * chosen by resolution, and sends it to the photo service with a type 6 request. The URL is fixed
 * in the constructor, so each instance starts one configuration, and call returns the device's
 * errorCode.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.Locale;
import java.util.concurrent.Callable;

import glass.GlassLog;

public class StartRtmpLiveScene implements Callable<Integer> {
  /**
   * The placeholders are filled in order with host, port, frame width and the bitrate table
   * string.
   */
  private static String RTMP_URL_FORMAT =
      "rtmp://%s:%d/live/tonot-resolution:%d-videoBitRate:2000000-gvbc:%s";

  /**
   * Widths feed the resolution field; R720High and R720Normal share 1280 and differ only in the
   * bitrate table chosen below.
   */
  public enum Resolution {
    R720High(1280),
    R720Normal(1280),
    R352(640),
    R512(912),
    R432(768),
    R1080(1920);

    private int width;

    Resolution(int width) {
      this.width = width;
    }

    public int getWidth() {
      return width;
    }
  }

  private final String liveUrl;

  public StartRtmpLiveScene(String host, int port, Resolution resolution) {
    // The default table is kept for R512, the one resolution without its own case below.
    String bitrates =
        "{ 23, 19200,25600,32000,160000 },"
            + "{ 27, 10240,19200,27520,160000 },"
            + "{ 30, 7680,10240,19200,160000 },"
            + "{ 33, 0,8960,12800,64000 },"
            + "{ 37, 0,0,10240,16000 }";

    switch (resolution) {
      case R720High:
        bitrates =
            "{18, 120000,160000,200000,1000000},"
                + "{21, 64000,120000,172000,1000000},"
                + "{24, 48000,64000,120000,1000000},"
                + "{27, 0,56000,80000,400000},"
                + "{31, 0,0,64000,100000}";
        break;

      case R720Normal:
        bitrates =
            "{18, 60000,80000,100000,500000},"
                + "{21, 32000,60000,86000,500000},"
                + "{24, 24000,32000,60000,500000},"
                + "{27, 0,28000,40000,200000},"
                + "{31, 0,0,32000,50000}";
        break;

      case R352:
        bitrates =
            "{ 20, 6000,8200,9300,100000 },"
                + "{ 24, 2600,6600,8200,100000 },"
                + "{ 27, 2000,2900,6600,100000 },"
                + "{ 30, 0,2100,4100,27000 },"
                + "{ 37, 0,1300,2100,4600 }";
        break;

      case R432:
        bitrates =
            "{ 20, 12000,17000,22000,150000 },"
                + "{ 24, 5000,12000,17000,150000 },"
                + "{ 28, 3500,5000,12500,150000 },"
                + "{ 32, 0,4000,7500,40000 },"
                + "{ 38, 0,2000,4000,10000 }";
        break;

      case R1080:
        bitrates =
            "{18, 180000,240000,300000,1500000},"
                + "{21, 96000,180000,258000,1500000},"
                + "{24, 64000,96000,180000,1500000},"
                + "{27, 0,84000,120000,600000},"
                + "{31, 0,0,96000,150000}";
        break;
    }

    // Locale.ENGLISH keeps the numbers in ASCII digits whatever the phone's locale; for example,
    // port 1935 with R352 yields ":1935/live/" and "resolution:640", with the chosen table passed
    // as it stands into the gvbc field.
    liveUrl = String.format(Locale.ENGLISH, RTMP_URL_FORMAT, host, port, resolution.getWidth(), bitrates);
    GlassLog.debugFormat("StartRtmpLiveScene", "call start live url: %s", liveUrl);
  }

  @Override
  public Integer call() throws Exception {
    SyncData req = new SyncData();
    req.putInt("type", 6);

    req.putString("rtmp_live_url", liveUrl);
    try {
      SyncData rsp = FeatureModule.getInstance().sendAndWait(req);
      // A reply without errorCode gives -1, the same value returned for any failure.
      return rsp.getInt("errorCode", -1);
    } catch (Exception e) {
      // Every Exception ends here, so callers only ever see an integer result.
      GlassLog.warnWithStack("StartRtmpLiveScene", "start rtmp live failed. ", e);
      return -1;
    }
  }
}
