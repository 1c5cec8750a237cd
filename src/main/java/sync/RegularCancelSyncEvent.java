package sync;

/**
 * Asks the gallery to stop a running import.
 */
public class RegularCancelSyncEvent {
}
