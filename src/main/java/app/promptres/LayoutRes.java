/*
 * Layout resource id for the prompt fragment, taken from R.
 */
package app.promptres;

import com.zenvevio.glass.R;

public class LayoutRes {
    public static final int promptFragment = R.layout.prompt_fragment;
}
