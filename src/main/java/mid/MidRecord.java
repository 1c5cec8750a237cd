package mid;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidRecord {
    String userId = null;
    String macAddress = null;
    String mid = "0";
    long timestamp = 0;

    public final String getMid() {
        return this.mid;
    }

    static MidRecord parse(String text) {
        MidRecord midRecord = new MidRecord();
        if (MidUtils.isNotEmpty(text)) {
            try {
                JSONObject jSONObject = new JSONObject(text);
                if (!jSONObject.isNull("ui")) {
                    midRecord.userId = jSONObject.getString("ui");
                }
                if (!jSONObject.isNull("mc")) {
                    midRecord.macAddress = jSONObject.getString("mc");
                }
                if (!jSONObject.isNull("mid")) {
                    midRecord.mid = jSONObject.getString("mid");
                }
                if (!jSONObject.isNull("ts")) {
                    midRecord.timestamp = jSONObject.getLong("ts");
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
        JSONObject jSONObject = new JSONObject();
        try {
            MidUtils.putJson(jSONObject, "ui", this.userId);
            MidUtils.putJson(jSONObject, "mc", this.macAddress);
            MidUtils.putJson(jSONObject, "mid", this.mid);
            jSONObject.put("ts", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return jSONObject;
    }
}
