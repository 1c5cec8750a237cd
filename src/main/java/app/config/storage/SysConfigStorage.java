/*
 * Binds the shared configuration storage to the sysconfig table that CommonDbHelper creates.
 */
package app.config.storage;

import android.os.Looper;

/**
 * System configuration
 */
public class SysConfigStorage extends ConfigStorageBase {
    public SysConfigStorage(CommonDbHelper helper, Looper looper) {
        super(helper, "sysconfig", looper);
    }
}
