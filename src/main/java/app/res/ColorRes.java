/*
 * Background color resource id for fragments.
 */
package app.res;

import com.zenvevio.glass.R;

public class ColorRes {
    public static final int fragmentBackground = R.color.fragment_background;
}
