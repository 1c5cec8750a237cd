/*
 * Stores the encoded MID record in the app's default SharedPreferences, which always counts as
 * available, under a key obtained from MidUtils.decode.
 */
package mid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final class PreferenceMidStore extends MidStore {
    public PreferenceMidStore(Context context) {
        super(context);
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final void write(String text) {
        // Locking on this instance keeps a read and a write on the same object from overlapping;
        // commit blocks until the value is written.
        synchronized (this) {
            Log.i("MID", "write mid to sharedPreferences");
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            edit.putString(MidUtils.decode(""), text);
            edit.commit();
        }
    }

    @Override
    protected final String read() {
        String string;
        synchronized (this) {
            Log.i("MID", "read mid from sharedPreferences");
            // Returns null when nothing has been saved yet.
            string = PreferenceManager.getDefaultSharedPreferences(this.context).getString(MidUtils.decode(""), null);
        }
        return string;
    }
}
