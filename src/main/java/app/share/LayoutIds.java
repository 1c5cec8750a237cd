/*
 * Maps the share screen's layout names to R.layout ids for inflation.
 */
package app.share;

import com.zenvevio.glass.R;

public class LayoutIds {
    public static final int shareContent = R.layout.share_content;
    public static final int loginLayout = R.layout.share_login;
    public static final int iconItem = R.layout.share_icon_item;
}
