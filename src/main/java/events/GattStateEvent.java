/*
 * A plain mutable holder of one GATT state change, plus its int status code and an untyped data
 * object.
 */
package events;

import app.device.GattSyncManager;

/**
 * The GATT connection moved from oldState to newState.
 */
public class GattStateEvent {
    public GattSyncManager.State oldState;
    public GattSyncManager.State newState;
    public int status;
    public Object data;
}
