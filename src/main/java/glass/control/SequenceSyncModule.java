/*
 * Turns the one-way SyncModule channel into blocking request/reply calls. sendAndWait stamps each
 * request with a process-wide sequence number and parks the caller on a per-request lock object
 * kept in pendingWaits. onReceive matches replies by the echoed sequence, stores them in responses
 * and wakes that waiter. A disconnect wakes every waiter so it fails without sitting out the full
 * timeout; subclasses overriding onReceive must call super, or replies are never delivered.
 */
package glass.control;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;
import com.zenvevio.glass.sdk.framework.SyncData;
import com.zenvevio.glass.sdk.framework.SyncModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.ble2.ErrorType;
import app.ble.connect.WrappedBleException;
import app.ble.exception.BleException;
import glass.GlassLog;
import res.AppStrings;

public abstract class SequenceSyncModule extends SyncModule {
  /**
   * Static, so numbers are unique across all module instances, not per service.
   */
  private static int sequence = 0;

  /**
   * Maps each sequence to the lock object its caller waits on; guarded by synchronizing on the map
   * itself.
   */
  private final Map<Integer, Object> pendingWaits = new HashMap<>();
  private final ConcurrentHashMap<Integer, SyncData> responses = new ConcurrentHashMap<>();

  public SequenceSyncModule(String serviceName, Context context) {
    super(serviceName, context);
  }

  private static int nextSequence() {
    synchronized (SequenceSyncModule.class) {
      sequence++;
      // Wraps after 100000000 back to 1, so numbers stay in 1..100000000 and never reach the zero
      // or negative values that onReceive treats as unsolicited.
      if (sequence > 100000000) sequence = 1;
      return sequence;
    }
  }

  @Override
  protected void onConnectivityChanged(boolean connected) {
    super.onConnectivityChanged(connected);
    if (connected) return;

    // Wake up all waiting requests so they fail fast on disconnect
    List<Object> waits;
    synchronized (pendingWaits) {
      // Waiters are copied under the map lock and notified after it is released, so the map lock
      // is never held while taking a waiter's lock.
      waits = new ArrayList<>(pendingWaits.values());
    }
    for (Object o : waits) {
      synchronized (o) {
        o.notifyAll();
      }
    }
  }

  @CallSuper
  @Override
  protected void onReceive(SyncData data) {
    super.onReceive(data);

    int responseSequence = data.getInt("data_sequence_for_req", -1);
    // A missing sequence reads as -1, so unsolicited messages stop here and are left to
    // subclasses.
    if (responseSequence <= 0) return;

    Object pendingReq;
    synchronized (pendingWaits) {
      pendingReq = pendingWaits.get(responseSequence);
    }
    if (pendingReq != null) {
      // A reply with no registered waiter is dropped. Storing happens before taking the waiter's
      // lock, so a waiter checking responses under that lock either sees the reply or is already
      // waiting when notifyAll runs.
      responses.put(responseSequence, data);
      synchronized (pendingReq) {
        pendingReq.notifyAll();
      }
    }
  }

  public BleException buildException(ErrorType defaultType) {
    final String message;
    // A lost service connection overrides the requested type with CONNECT_ERR and the connect
    // error text; for example, a TIMEOUT raised after a disconnect reaches the caller as
    // CONNECT_ERR.
    if (DefaultSyncManager.getInstance().isServiceConnected()) {
      message = context.getResources().getString(AppStrings.DEFAULT_ERROR);
    } else {
      message = context.getResources().getString(AppStrings.CONNECT_ERROR);
      defaultType = ErrorType.CONNECT_ERR;
    }
    GlassLog.warnFormat("SequenceSyncModule", "throws bleException， code: %s ", defaultType);
    return new BleException(defaultType, message);
  }

  @NonNull
  public SyncData sendAndWait(SyncData req) throws BleException {
    int sequence = nextSequence();
    req.putInt("data_sequence_for_req", sequence);

    // Registered before sending so that a fast reply finds its waiter.
    Object pendingObj = new Object();
    synchronized (pendingWaits) {
      pendingWaits.put(sequence, pendingObj);
    }

    boolean sendResult;
    try {
      sendResult = send(req);
    } catch (WrappedBleException e) {
      sendResult = false;
    }
    if (!sendResult) {
      // The waiter entry is removed before throwing, so a late reply for this sequence is dropped.
      synchronized (pendingWaits) {
        pendingWaits.remove(sequence);
      }
      throw buildException(ErrorType.OTHER_ERR);
    }

    // Block until the response with the matching sequence arrives or the wait times out
    try {
      synchronized (pendingObj) {
        // Wakes on a matching reply, on a disconnect, or after 20 seconds; any wake-up goes
        // straight to the reply check. A reply stored before this point needs no wait.
        if (!responses.containsKey(sequence)) pendingObj.wait(20000);
      }
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the call is reported as a timeout.
      Thread.currentThread().interrupt();
      throw buildException(ErrorType.TIMEOUT);
    }

    synchronized (pendingWaits) {
      pendingWaits.remove(sequence);
    }
    SyncData rsp = responses.get(sequence);
    responses.remove(sequence);
    // Null here covers a 20-second timeout, a disconnect wake-up and a spurious wake-up alike.
    if (rsp == null) throw buildException(ErrorType.TIMEOUT);
    return rsp;
  }
}
