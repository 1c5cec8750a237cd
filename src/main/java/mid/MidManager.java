/*
 * Keeps one process-wide MID record mirrored across three MidStore backends keyed 1, 2 and 4.
 * Reading tries the stores in that key order and takes the first record whose mid passes
 * MidUtils.isValidMid, falling back to a fresh empty record. Saving starts from that record,
 * replaces the mid, fills in a missing user id and MAC address, stamps the current time and writes
 * the result to every store.
 */
package mid;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private static MidManager instance;
    private Context appContext;
    private int flags;
    private Map<Integer, MidStore> stores;

    private MidManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.stores = new HashMap<>(3);
        this.stores.put(1, new SystemSettingsMidStore(context));
        this.stores.put(2, new SecondaryMidStore(context));
        this.stores.put(4, new PreferenceMidStore(context));
    }

    /**
     * The first caller's context fixes the singleton; later calls ignore their argument.
     */
    public static synchronized MidManager getInstance(Context context) {
        if (instance == null) {
            instance = new MidManager(context);
        }
        return instance;
    }

    public final void saveMid(String mid) {
        MidRecord midRecord = getMidRecord();
        midRecord.mid = mid;
        if (!MidUtils.isNotEmpty(midRecord.userId)) {
            midRecord.userId = MidUtils.getUserId(this.appContext);
        }
        if (!MidUtils.isNotEmpty(midRecord.macAddress)) {
            midRecord.macAddress = MidUtils.getMacAddress(this.appContext);
        }
        midRecord.timestamp = System.currentTimeMillis();
        // HashMap iteration order is unspecified, so the order of writes across stores is not
        // fixed; each store skips its own write when unavailable.
        for (Map.Entry<Integer, MidStore> entry : this.stores.entrySet()) {
            entry.getValue().save(midRecord);
        }
    }

    public final MidRecord getMidRecord() {
        return loadFirstValid(new ArrayList<>(Arrays.asList(1, 2, 4)));
    }

    private MidRecord loadFirstValid(List<Integer> keys) {
        if (keys.size() >= 0) {
            for (Integer key : keys) {
                MidStore midStore = this.stores.get(key);
                if (midStore != null) {
                    MidRecord record = midStore.load();
                    if (record != null && MidUtils.isValidMid(record.mid)) {
                        return record;
                    }
                }
            }
        }
        return new MidRecord();
    }
}
