/*
 * Serializable share request holding text plus picture and video paths; the activity is transient,
 * so it is not written and is null after deserialization.
 */
package app.model;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;

public class QzoneShareRequest implements Serializable {
    public String text;
    public ArrayList<String> picPaths;
    public ArrayList<String> videoPaths;

    public transient Activity activity;

    /**
     * Only the activity is set here; text, picPaths and videoPaths stay null until assigned.
     */
    public QzoneShareRequest(Activity activity) {
        this.activity = activity;
    }
}
