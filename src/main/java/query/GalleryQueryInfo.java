/*
 * Round-trips the gallery's source type and media type through a Bundle under the keys
 * query_source_type and query_media_type, so fromBundle and toBundle must keep using the same
 * keys.
 */
package query;

import android.os.Bundle;

/**
 * What the gallery shows: the registered media source and the media type (3 all, 1 photos,
 * 2 videos).
 */
public class GalleryQueryInfo {
    public String sourceType = "gallery_source_glass";
    public int mediaType = 3;

    public static GalleryQueryInfo fromBundle(Bundle bundle) {
        GalleryQueryInfo info = new GalleryQueryInfo();
        // A null bundle yields the defaults, and a bundle missing a key keeps that field's default
        // through the getter's fallback value.
        if (bundle != null) {
            info.sourceType = bundle.getString("query_source_type", info.sourceType);
            info.mediaType = bundle.getInt("query_media_type", info.mediaType);
        }
        return info;
    }

    public static void toBundle(GalleryQueryInfo info, Bundle bundle) {
        bundle.putString("query_source_type", info.sourceType);
        bundle.putInt("query_media_type", info.mediaType);
    }

    @Override
    public String toString() {
        return "GalleryQueryInfo{sourceType=" + sourceType + ", mediaType=" + mediaType + "}";
    }
}
