/*
 * Gives the R.id view ids that the gallery screens look up short field names, and adds three
 * hand-chosen request codes for starting activities and matching their results.
 */
package app.resources;

import com.zenvevio.glass.R;

/**
 * View ids of the gallery layouts, and the gallery's request codes.
 */
public final class IdResources {
    /**
     * These fields only copy R.id values, so renaming a view id in a layout means updating the
     * matching R reference here as well, or the build fails on the missing field.
     */
    public static final int thumbList = R.id.gallery_thumb_list;
    public static final int emptyStub = R.id.gallery_empty_stub;
    public static final int emptyHint = R.id.gallery_empty_hint;
    public static final int quickStartButton = R.id.gallery_quick_start;
    public static final int thumbnail = R.id.gallery_thumbnail;
    public static final int cover = R.id.gallery_cover;
    public static final int progressBar = R.id.gallery_progress;
    public static final int badge = R.id.gallery_badge;
    public static final int sizeText = R.id.gallery_size_text;
    public static final int checkedOverlay = R.id.gallery_checked_overlay;
    public static final int checkBox = R.id.gallery_check_box;
    public static final int checkArea = R.id.gallery_check_area;
    public static final int itemContainer = R.id.gallery_item_container;
    public static final int countText = R.id.gallery_count_text;
    public static final int actionButton = R.id.gallery_action_button;
    public static final int viewPager = R.id.gallery_view_pager;
    public static final int controlsContainer = R.id.gallery_controls_container;
    public static final int shareButton = R.id.gallery_share_button;
    public static final int editButton = R.id.gallery_edit_button;
    public static final int bottomBar = R.id.gallery_bottom_bar;
    public static final int closeButton = R.id.gallery_close_button;
    public static final int dateText = R.id.gallery_date_text;
    public static final int zoomImage = R.id.gallery_zoom_image;
    public static final int typeIcon = R.id.gallery_type_icon;
    public static final int playIcon = R.id.gallery_play_icon;
    public static final int videoContainer = R.id.gallery_video_container;
    public static final int topBar = R.id.gallery_top_bar;
    public static final int backButton = R.id.gallery_back_button;
    public static final int playButton = R.id.gallery_play_button;
    public static final int currentTimeText = R.id.gallery_current_time;
    public static final int seekBar = R.id.gallery_seek_bar;
    public static final int durationText = R.id.gallery_duration;

    /**
     * A result is matched to its request by this number alone, so the three codes must stay
     * distinct from each other and from any other request code the same screen uses.
     * galleryPreview here is a request code and is unrelated to LayoutResources.galleryPreview,
     * which has the same name.
     */
    public static final int galleryPreview = 0x101;
    public static final int deleteRequest = 0x102;
    public static final int videoRequest = 0x103;
}
