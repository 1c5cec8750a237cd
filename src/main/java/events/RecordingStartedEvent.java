package events;

/**
 * The glasses started recording a video.
 */
public class RecordingStartedEvent {
}
