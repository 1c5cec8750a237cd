/*
 * Fetches the picture and video counts from the photo service with a type 3 request and returns
 * them in a FileListResult; the call blocks until the reply arrives or sendAndWait throws.
 */
package glass.control;

import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.concurrent.Callable;

import app.ble.exception.BleException;
import media.FileListResult;

public class GetMediaCountScene implements Callable<FileListResult> {

  @Override
  public FileListResult call() throws BleException {
    SyncData req = new SyncData();
    req.putInt("type", 3);

    SyncData rsp = FeatureModule.getInstance().sendAndWait(req);
    FileListResult result = new FileListResult();
    result.pictureCount = rsp.getInt("pictureCount");
    result.videoCount = rsp.getInt("videoCount");
    return result;
  }
}
