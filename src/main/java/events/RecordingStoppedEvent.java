package events;

/**
 * The glasses stopped recording a video.
 */
public class RecordingStoppedEvent {
}
