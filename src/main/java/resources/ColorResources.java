/*
 * Color ids for gallery media, placeholder and progress, plus two dialog button style ids equal to
 * DialogButtons.positive and DialogButtons.negative.
 */
package resources;

import com.zenvevio.glass.R;

public final class ColorResources {
    public static final int mediaBackground = R.color.gallery_media_background;
    public static final int placeholderBackground = R.color.gallery_placeholder_background;
    public static final int progress = R.color.gallery_progress;
    /** Dialog button styles, passed in the same slots as DialogButtons. */
    public static final int primary = R.style.first_choice_no_shadow;
    public static final int accent = R.style.another_choice_no_shadow;
}
