package app.holder;

/**
 * Asks for the quick-start guide.
 */
public class QuickStartEvent {
}
