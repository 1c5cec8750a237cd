/*
 * Builds chooser intents that give other apps access to local media files. Each path is turned
 * into a content URI of the app's FileProvider, and read permission is granted on the intent. One
 * file gets ACTION_SEND and several get ACTION_SEND_MULTIPLE. The MIME type is narrowed to image
 * or video only when every file shares that kind.
 */
package intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.common.AppProperties;

/**
 * Chooser intents that hand media files to other apps as content URIs of the app's FileProvider.
 */
public class IntentFactory {
    /**
     * Has to match the authority of the FileProvider declared in the app manifest, or
     * getUriForFile throws.
     */
    static final String AUTHORITY = "com.zenvevio.glass.provider";

    static Uri toUri(Context context, String path) {
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the paths
        // the provider is configured to serve.
        return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
    }

    // image/* when all files are photos, video/* when all are videos, else any type
    static String mimeType(List<String> paths) {
        String type = null;
        for (String path : paths) {
            // The extension is lowercased first because MimeTypeMap matches extensions
            // case-sensitively, so "IMG.JPG" still resolves as a photo.
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase());
            // Keeps only the top-level kind; an unknown extension counts as "*".
            String kind = mime == null ? "*" : mime.substring(0, mime.indexOf('/'));
            type = type == null || type.equals(kind) ? kind : "*";
        }
        return type + "/*";
    }

    public static Intent buildShareIntent(String chooserTitle, List<String> paths) {
        Context context = AppProperties.getInstance().getContext();
        Intent intent;
        // Precondition: paths is not empty. One path uses a single EXTRA_STREAM URI and anything
        // else uses a URI list.
        if (paths.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, toUri(context, paths.get(0)));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                uris.add(toUri(context, path));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType(paths));
        // Without this flag the receiving app could not open the content URIs, since the
        // provider's files are not otherwise readable to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, chooserTitle);
    }

    /**
     * Opens the first file in a viewer app.
     */
    public static Intent buildOpenIntent(String chooserTitle, List<String> paths) {
        Context context = AppProperties.getInstance().getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // paths must hold at least one entry; only the first file decides both the URI and the
        // type.
        intent.setDataAndType(toUri(context, paths.get(0)), mimeType(paths.subList(0, 1)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, chooserTitle);
    }
}
