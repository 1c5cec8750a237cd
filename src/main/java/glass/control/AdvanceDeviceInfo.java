/*
 * Plain holder for the device settings that AdvanceDeviceInfoScene reads back.
 */
package glass.control;

public class AdvanceDeviceInfo {
  public boolean cameraIndicatorOn;
  public int systemVolume;
  public boolean muteAudio;
  public int videoMode;
  public String videoQuality;
}
