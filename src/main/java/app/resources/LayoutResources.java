/*
 * Maps the gallery's layout names to R.layout resource ids for inflation.
 */
package app.resources;

import com.zenvevio.glass.R;

public final class LayoutResources {
    public static final int fragmentThumbPreview = R.layout.gallery_fragment_thumb_preview;
    public static final int thumbItem = R.layout.gallery_thumb_item;
    public static final int galleryItemLayout = R.layout.gallery_item_layout;
    /**
     * A layout id, not the request code of the same name in IdResources.
     */
    public static final int galleryPreview = R.layout.gallery_preview;
    public static final int galleryPagerItem = R.layout.gallery_pager_item;
    public static final int videoLayout = R.layout.gallery_video;
}
