package e0;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;

/** jackson-core's JsonParser, under the name e0's copies use; j() is getCurrentLocation(). */
public abstract class g_2 extends JsonParser {
    public JsonLocation j() {
        return getCurrentLocation();
    }
}
