/*
 * Color resource ids for settings option rows: option text, dividers and the selected state.
 */
package res;

import com.zenvevio.glass.R;

public class ColorRes {
    public static final int optionTextColor = R.color.pref_option_text;
    public static final int dividerColor = R.color.pref_option_divider;
    public static final int selectedColor = R.color.pref_option_selected;
}
