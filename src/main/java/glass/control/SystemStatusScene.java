/*
 * Requests the full system status from the glasses, sending the phone's time and time zone. It
 * maps the reply into a GlassSystemStatusEvent, broadcasts it locally under "action.system.status"
 * and also returns it. SystemStatusModule.init must have run, and send failures and timeouts
 * propagate as BleException before anything is broadcast.
 */
package glass.control;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvevio.glass.sdk.event.GlassSystemStatusEvent;
import com.zenvevio.glass.sdk.framework.SyncData;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import app.glass.core.GlassSdk;
import app.ble.exception.BleException;
import glass.GlassLog;

public class SystemStatusScene implements Callable<GlassSystemStatusEvent> {

  @Override
  public GlassSystemStatusEvent call() throws BleException {
    GlassLog.debug("SystemStatusScene", "request system status");
    SyncData req = new SyncData();
    req.putInt("type", 1);

    req.putLong("phone_time", System.currentTimeMillis());
    req.putString("phone_time_zone", TimeZone.getDefault().getID());

    req.putInt("all_properties", 1);

    SyncData rsp = SystemStatusModule.getInstance().sendAndWait(req);
    GlassSystemStatusEvent event = new GlassSystemStatusEvent();
    // Flags count as true only for the value 1; absent keys give false.
    event.charging = rsp.getInt("charging", 0) == 1;
    event.batteryLevel = rsp.getInt("batteryLevel");
    event.storageUsed = rsp.getLong("storageUsed");
    event.storageTotal = rsp.getLong("storageTotal");
    event.systemVolume = rsp.getInt("systemVolume");
    event.muteAudio = rsp.getInt("mute_audio", 0) == 1;
    // An absent recording duration becomes -1, and an absent icio flag reads as on.
    event.recordingDuration = rsp.getLong("recording_duration", -1L);
    event.cameraIndicatorOn = rsp.getBoolean("icio", true);

    Intent intent = new Intent("action.system.status");
    // The event object itself is the extra, so listeners get the same values the caller receives.
    intent.putExtra("broadcast_data", event);
    LocalBroadcastManager.getInstance(GlassSdk.getContext()).sendBroadcast(intent);
    return event;
  }
}
