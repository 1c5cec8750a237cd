/*
 * Ids of the main and front fragment containers.
 */
package app.res;

import com.zenvevio.glass.R;

public class IdRes {
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int frontContainer = R.id.front_container;
}
