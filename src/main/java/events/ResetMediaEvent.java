package events;

/**
 * The gallery's media changed; the new-media count starts over.
 */
public class ResetMediaEvent {
}
