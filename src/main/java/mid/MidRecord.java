/*
 * Holds the MID plus the user id, MAC address and save time, and converts them to and from a JSON
 * object with keys ui, mc, mid and ts.
 */
package mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidRecord {
    String userId = null;
    String macAddress = null;
    /**
     * Defaults to "0", which is what callers see when no store holds a valid record.
     */
    String mid = "0";
    long timestamp = 0;

    public final String getMid() {
        return this.mid;
    }

    /**
     * Empty text or malformed JSON gives a default record; fields read before a JSON error are
     * kept, and keys that are absent or null leave their defaults.
     */
    static MidRecord parse(String text) {
        MidRecord midRecord = new MidRecord();
        if (MidUtils.isNotEmpty(text)) {
            try {
                JSONObject json = new JSONObject(text);
                if (!json.isNull("ui")) {
                    midRecord.userId = json.getString("ui");
                }
                if (!json.isNull("mc")) {
                    midRecord.macAddress = json.getString("mc");
                }
                if (!json.isNull("mid")) {
                    midRecord.mid = json.getString("mid");
                }
                if (!json.isNull("ts")) {
                    midRecord.timestamp = json.getLong("ts");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return midRecord;
    }

    @Override
    public final String toString() {
        return toJson().toString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            MidUtils.putJson(json, "ui", this.userId);
            MidUtils.putJson(json, "mc", this.macAddress);
            MidUtils.putJson(json, "mid", this.mid);
            json.put("ts", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return json;
    }
}
