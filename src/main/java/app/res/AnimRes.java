/*
 * Slide-in and slide-out animation ids for fragment transitions.
 */
package app.res;

import com.zenvevio.glass.R;

public class AnimRes {
    public static final int fragmentEnter = R.anim.fragment_slide_in;
    public static final int fragmentExit = R.anim.fragment_slide_out;
}
