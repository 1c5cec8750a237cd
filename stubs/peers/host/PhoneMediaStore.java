// Stands in for the phone's media store (content://media), which Robolectric does not provide: a
// plain provider that accepts the app's calls and, holding no entries, matches nothing.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

public class PhoneMediaStore extends ContentProvider {
    /** Registers the media store under its authority. */
    public static void serve() {
        Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
    }

    public boolean onCreate() { return true; }
    /**
     * Gives null where the device's media store returns a cursor, even an empty one; insert below
     * also gives no Uri.
     */
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String selection, String[] args) { return 0; }
    public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
