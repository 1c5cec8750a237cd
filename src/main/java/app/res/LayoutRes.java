/*
 * Root layout resource id for app fragments.
 */
package app.res;

import com.zenvevio.glass.R;

public class LayoutRes {
    public static final int appFragmentRoot = R.layout.app_fragment_root;
}
