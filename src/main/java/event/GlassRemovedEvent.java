package event;

/**
 * The bonded glasses were removed.
 */
public class GlassRemovedEvent {
}
