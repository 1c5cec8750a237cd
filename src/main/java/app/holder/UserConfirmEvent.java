package app.holder;

/**
 * The glasses ask the user to confirm the bind on the glasses.
 */
public class UserConfirmEvent {
}
