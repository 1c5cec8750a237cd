/*
 * Drawable ids for the gallery's play and pause icons.
 */
package resources;

import com.zenvevio.glass.R;

public final class DrawableResources {
    public static final int playIcon = R.drawable.gallery_ic_play;
    public static final int pauseIcon = R.drawable.gallery_ic_pause;
}
