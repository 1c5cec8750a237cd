/*
 * Maps the gallery's animation names to R.anim resource ids, so callers use these fields rather
 * than the generated R class.
 */
package app.resources;

import com.zenvevio.glass.R;

public final class AnimResources {
    public static final int press = R.anim.gallery_press;
    public static final int release = R.anim.gallery_release;
    public static final int controlsIn = R.anim.gallery_fade_in;
    public static final int controlsOut = R.anim.gallery_fade_out;
    public static final int bottomBarIn = R.anim.gallery_slide_in_bottom;
    public static final int bottomBarOut = R.anim.gallery_slide_out_bottom;
    /**
     * showAnim and hideAnim point at the same resources as controlsIn and controlsOut, so editing
     * those animation files changes both pairs at once.
     */
    public static final int showAnim = R.anim.gallery_fade_in;
    public static final int hideAnim = R.anim.gallery_fade_out;
}
