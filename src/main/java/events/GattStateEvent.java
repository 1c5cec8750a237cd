package events;

import app.device.GattSyncManager;

/**
 * A change of the glasses link state, from oldState to newState, with the status code and any
 * data that came with it.
 */
public class GattStateEvent {
    public GattSyncManager.State oldState;
    public GattSyncManager.State newState;
    public int status;
    public Object data;
}
