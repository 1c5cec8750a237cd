/*
 * Checks the JSON that the stats events write. Two events built one after the other must carry the
 * shared fields under their short keys, plus their own data, and take consecutive idx values. The
 * network detector event instead has its own key and a negative idx.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.common.AppProperties;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EventJsonTest {
    @Test
    public void eventsCarryTheCommonFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Events read app-wide properties, so these are set up before any event is built.
        AppProperties.init(app, app.getFilesDir().getPath());

        // Both events get 3 as their session value, which must come out under "si".
        JSONObject first = new JSONObject(new ErrorEvent(app, 3, 2, new IllegalStateException("boom"), null).toJsonString());
        JSONObject second = new JSONObject(new SessionEnvEvent(app, 3, new JSONObject("{\"a\":1}"), null).toJsonString());

        assertEquals(EventType.ERROR.getCode(), first.getInt("et"));
        assertEquals("wxop", first.getString("cch"));
        assertEquals("0", first.getString("mid"));
        assertEquals(3, first.getInt("si"));
        assertEquals(0, first.getInt("ut"));
        assertEquals(1, first.getInt("ia"));
        assertTrue(first.getString("er").contains("boom"));
        assertTrue(first.has("md"));
        assertTrue(first.has("av"));
        // Consecutive events, even of different types, take consecutive idx values, so the counter
        // is shared across types.
        assertEquals(first.getInt("idx") + 1, second.getInt("idx"));
        // "av" is written for the error event but not for the session event.
        assertFalse(second.has("av"));
        assertEquals(1, second.getJSONObject("cfg").getInt("a"));
    }

    @Test
    public void networkDetectorUsesItsOwnKeyAndNegativeIndex() throws Exception {
        JSONObject event = new JSONObject(new NetworkDetectEvent(RuntimeEnvironment.getApplication()).toJsonString());
        // The "ky" value is the fixed string "YOUR_APP_KEY" and not the app-wide key.
        assertEquals("YOUR_APP_KEY", event.getString("ky"));
        // Its idx is the negated code of its event type, so it never uses the shared counter.
        assertEquals(-EventType.NETWORK_DETECTOR.getCode(), event.getInt("idx"));
    }
}
