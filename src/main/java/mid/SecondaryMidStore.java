/*
 * A MidStore backed by one hidden file at the root of external storage, written and read as raw
 * UTF-8 text. It counts as available only while the app holds the storage write permission. Reads
 * and writes lock on the instance so they do not interleave.
 */
package mid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the record in a file on the shared storage, where it outlives the app's own data.
 */
final class SecondaryMidStore extends MidStore {
    public SecondaryMidStore(Context context) {
        super(context);
    }

    private File file() {
        // The path is rebuilt on every call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory(), ".mid");
    }

    @Override
    protected final boolean isAvailable() {
        // Only the write permission is checked, and it is taken to cover reads as well.
        return MidUtils.hasPermission(this.context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @Override
    protected final void write(String text) {
        synchronized (this) {
            Log.i("MID", "write mid to external storage");
            // FileOutputStream without append replaces any earlier content, and try-with-resources
            // closes the stream even when the write fails.
            try (FileOutputStream out = new FileOutputStream(file())) {
                out.write(text.getBytes("UTF-8"));
            } catch (IOException e) {
                Log.w("MID", e);
            }
        }
    }

    @Override
    protected final String read() {
        synchronized (this) {
            Log.i("MID", "read mid from external storage");
            File file = file();
            if (!file.exists()) {
                // A missing file means no record and gives null, unlike a read error, which is
                // logged first.
                return null;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                // The buffer is sized to the file length and filled by a single read.
                byte[] data = new byte[(int) file.length()];
                int n = in.read(data);
                // An empty file makes read return -1; Math.max turns that into 0, so the result is
                // "" rather than an exception.
                return new String(data, 0, Math.max(n, 0), "UTF-8");
            } catch (IOException e) {
                Log.w("MID", e);
                return null;
            }
        }
    }
}
