/*
 * Prompt animation ids: enter and exit pairs for the dialog container and for the root view.
 */
package app.promptres;

import com.zenvevio.glass.R;

public class AnimRes {
    public static final int containerEnterAnim = R.anim.prompt_dialog_in;
    public static final int containerExitAnim = R.anim.prompt_dialog_out;
    public static final int rootEnterAnim = R.anim.prompt_dim_in;
    public static final int rootExitAnim = R.anim.prompt_dim_out;
}
