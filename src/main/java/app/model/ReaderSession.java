package app.model;

import android.app.Activity;

import java.io.Serializable;
import java.util.ArrayList;

public class ReaderSession implements Serializable {
    public String name;
    public ArrayList<String> pages;
    public ArrayList<String> highlights;

    public transient Activity activity;

    /**
     * Only the activity is set here; name, pages and highlights stay null until assigned.
     */
    public ReaderSession(Activity activity) {
        this.activity = activity;
    }
}
