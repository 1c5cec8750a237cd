/*
 * Maps the share screen's R.id view ids to short names for view look-ups in the share layouts.
 */
package app.share;

import com.zenvevio.glass.R;

public class ViewIds {
    /**
     * Each field copies an R.id value, so an id renamed in a layout must be renamed here too, or
     * the build fails on the missing R field.
     */
    public static final int cancelButton = R.id.share_cancel_button;
    public static final int contentLayout = R.id.share_content_layout;
    public static final int contentTips = R.id.share_content_tips;
    public static final int icon = R.id.share_icon;
    public static final int iconGrid = R.id.share_icon_grid;
    public static final int iconPanel = R.id.share_icon_panel;
    public static final int inputEdit = R.id.share_input_edit;
    public static final int inputPanel = R.id.share_input_panel;
    public static final int label = R.id.share_label;
    public static final int seekBar = R.id.share_seek_bar;
    public static final int sendButton = R.id.share_send_button;
    public static final int statusText = R.id.share_status_text;
}
