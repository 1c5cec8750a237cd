/*
 * Dark and light theme colors for the prompt, as resource ids.
 */
package app.promptres;

import com.zenvevio.glass.R;

public class ColorRes {
    public static final int themeDark = R.color.prompt_dim_dark;
    public static final int themeLight = R.color.prompt_dim_light;
}
