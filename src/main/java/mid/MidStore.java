/*
 * Base for MID backends: subclasses supply availability, raw read and raw write, while this class
 * does the JSON conversion and MidUtils encoding around them.
 */
package mid;

import android.content.Context;

public abstract class MidStore {
    protected Context context;

    protected abstract boolean isAvailable();

    protected abstract String read();

    protected abstract void write(String text);

    protected MidStore(Context context) {
        this.context = context;
    }

    public final void save(MidRecord midRecord) {
        if (midRecord != null) {
            String json = midRecord.toString();
            if (isAvailable()) {
                write(MidUtils.encode(json));
            }
        }
    }

    public final MidRecord load() {
        String json = null;
        if (isAvailable()) {
            json = MidUtils.decode(read());
        }
        // Returns null when the store is unavailable or decoding gives null, which lets MidManager
        // move on to the next store.
        if (json != null) {
            return MidRecord.parse(json);
        }
        return null;
    }
}
