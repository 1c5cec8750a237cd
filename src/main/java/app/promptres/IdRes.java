/*
 * View ids of the prompt screen, taken from the app's R class: root and dialog layouts, title,
 * subtitle, content frame, two buttons and check box.
 */
package app.promptres;

import com.zenvevio.glass.R;

public class IdRes {
    public static final int rootLayout = R.id.prompt_root;
    public static final int titleView = R.id.prompt_title;
    public static final int subtitleView = R.id.prompt_subtitle;
    public static final int contentFrame = R.id.prompt_content;
    public static final int negativeButton = R.id.prompt_negative;
    public static final int positiveButton = R.id.prompt_positive;
    public static final int checkBox = R.id.prompt_check_box;
    public static final int dialogLayout = R.id.prompt_dialog;
}
