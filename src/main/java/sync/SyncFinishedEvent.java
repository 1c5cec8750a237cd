package sync;

/**
 * Importing media from the glasses has ended.
 */
public class SyncFinishedEvent {
}
