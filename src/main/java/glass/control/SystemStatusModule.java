/*
 * Sequenced sync module for the "systemstatus" service. Besides delivering replies, it turns
 * unsolicited recording start and stop notices into local broadcasts. init must run before
 * getInstance, which returns null until then, and each later init replaces the instance.
 */
package glass.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvevio.glass.sdk.framework.SyncData;

import glass.GlassLog;

public class SystemStatusModule extends SequenceSyncModule {

  @Override
  protected void onReceive(SyncData data) {
    // Must stay first so sequenced replies reach their waiters before dispatch by type.
    super.onReceive(data);
    int requestType = data.getInt("type");
    GlassLog.debugFormat("SystemStatusModule", "onRetrive request type: %d", requestType);

    Intent intent;
    // Types 15 and 16 broadcast recording start and stop; every other type is only logged.
    switch (requestType) {
      case 15:
        intent = new Intent("action.appstatus.recording.start");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        break;
      case 16:
        intent = new Intent("action.appstatus.recording.stop");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        break;
    }
  }

  @SuppressLint("StaticFieldLeak")
  private static SystemStatusModule instance = null;

  public SystemStatusModule(Context context) {
    super("systemstatus", context);
  }

  public static SystemStatusModule getInstance() {
    return instance;
  }

  public static void init(Context context) {
    instance = new SystemStatusModule(context);
  }
}
