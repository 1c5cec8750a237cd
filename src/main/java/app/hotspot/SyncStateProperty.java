/*
 * Holds the current sync state and a force flag, and pushes the derived transmit permission to
 * DefaultSyncManager whenever either changes. Transmission is off only while the state is
 * STATE_UNDER_SYNC and forcing is off.
 */
package app.hotspot;

import com.zenvevio.glass.sdk.framework.DefaultSyncManager;

import log.Logger;

public class SyncStateProperty  {
    private boolean forceTransmit = false;
    private SyncState state = SyncState.STATE_DEFAULT;

    public void setForceTransmit(boolean force) {
        this.forceTransmit = force;
        Logger.log("SyncStateProperty", "force enable data Transmit: %s", force);
        // For example, with state STATE_UNDER_SYNC, force true enables transmission and force
        // false disables it; in any other state it stays enabled.
        DefaultSyncManager.getInstance().setTransmitEnabled(forceTransmit || state != SyncState.STATE_UNDER_SYNC);
    }

    public void setSyncState(SyncState state) {
        this.state = state;
        Logger.log("SyncStateProperty", "update sync state to %s", state);
        // data transmission is blocked only while syncing, unless forced
        DefaultSyncManager.getInstance().setTransmitEnabled(forceTransmit || this.state != SyncState.STATE_UNDER_SYNC);
    }

    public SyncState getSyncState() {
        return state;
    }

    public boolean isSyncing() {
        SyncState state = this.state;
        // Preparing also counts as syncing here, although only STATE_UNDER_SYNC blocks
        // transmission.
        return state == SyncState.STATE_UNDER_PREPARE || state == SyncState.STATE_UNDER_SYNC;
    }

    public boolean isState(SyncState other) {
        return other == state;
    }

    public void resetSyncState() {
        // Goes through setSyncState, so resetting also re-enables transmission.
        setSyncState(SyncState.STATE_DEFAULT);
    }

    public enum SyncState {
        STATE_DEFAULT,
        STATE_UNDER_PREPARE,
        STATE_UNDER_SYNC,
        STATE_UNDER_INTERRUPT,
        STATE_BEING_FINISH,
        STATE_UNDER_SWITCH
    }
}
