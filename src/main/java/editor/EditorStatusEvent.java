/*
 * The enabled field starts false, so with no plug-in answering the post it reads as disabled.
 */
package editor;

/**
 * Posted empty; an editor plug-in, if present, sets enabled during the post.
 */
public class EditorStatusEvent {
    public boolean enabled;
}
