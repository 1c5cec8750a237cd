/*
 * Aliases the layout ids for the base activity and for each preference row kind: divider, info,
 * multi-option, progress, switch and text rows.
 */
package res;

import com.zenvevio.glass.R;

public class LayoutRes {
    public static final int activityLayout = R.layout.activity_app_base;
    public static final int dividerLayout = R.layout.pref_row_divider;
    public static final int infoLayout = R.layout.pref_row_info;
    public static final int multiOptionsLayout = R.layout.pref_row_multi_options;
    public static final int progressLayout = R.layout.pref_row_progress;
    public static final int switchLayout = R.layout.pref_row_switch;
    public static final int textLayout = R.layout.pref_row_text;
}
