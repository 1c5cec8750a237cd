/*
 * Stores the encoded MID record through the SystemSettingsHelper singleton, under a key obtained
 * from MidUtils.decode.
 */
package mid;

import android.content.Context;
import android.util.Log;

import settings.SystemSettingsHelper;

public final class SystemSettingsMidStore extends MidStore {
    public SystemSettingsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final boolean isAvailable() {
        // Both reading and writing are skipped unless MidUtils.hasPermission reports
        // WRITE_SETTINGS, so without that permission load returns null and save does nothing.
        return MidUtils.hasPermission(this.context, "android.permission.WRITE_SETTINGS");
    }

    @Override
    protected final void write(String text) {
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            SystemSettingsHelper.getInstance(this.context).putString(MidUtils.decode(""), text);
        }
    }

    @Override
    protected final String read() {
        String value;
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            value = SystemSettingsHelper.getInstance(this.context).getString(MidUtils.decode(""));
        }
        return value;
    }
}
