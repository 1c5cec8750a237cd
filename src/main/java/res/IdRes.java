/*
 * Aliases the view ids that the preference rows and the base activity layout declare, so row code
 * looks its views up through one class; each constant equals its R.id value.
 */
package res;

import com.zenvevio.glass.R;

public class IdRes {
    public static final int rootContainer = R.id.root_container;
    public static final int contentContainer = R.id.content_container;
    public static final int iconView = R.id.icon_view;
    public static final int leftIcon = R.id.left_icon;
    public static final int loadingBar = R.id.loading_bar;
    public static final int optionsContainer = R.id.options_container;
    public static final int primaryIcon = R.id.primary_icon;
    public static final int progressBar = R.id.progress_bar;
    public static final int toggle = R.id.toggle;
}
