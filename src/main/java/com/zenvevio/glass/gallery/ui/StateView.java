/*
 * A TextView carrying an int state that starts at -1; here it is only read, through getState.
 */
package com.zenvevio.glass.gallery.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class StateView extends TextView {

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    int state = -1;
    public int getState() {
        return state;
    }
}
