/*
 * Holds the drawable id of the empty preference background.
 */
package res;

import com.zenvevio.glass.R;

public class DrawableRes {
    public static final int emptyBackground = R.drawable.bg_pref_empty;
}
