/*
 * Event that carries the Android context from which the editor plug-in is asked to open.
 */
package editor;

import android.content.Context;

/**
 * Asks the editor plug-in to open from context.
 */
public class EditorEnableEvent {
    public Context context;
}
