package sync;

/**
 * Asks the gallery to start importing media from the glasses.
 */
public class StartSyncEvent {
}
