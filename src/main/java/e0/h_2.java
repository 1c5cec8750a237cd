package e0;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

/** jackson-core's JsonProcessingException, under the name e0's copies use. */
public class h_2 extends JsonProcessingException {
    protected h_2(String message, JsonLocation location) {
        super(message, location);
    }

    protected h_2(String message, JsonLocation location, Throwable cause) {
        super(message, location, cause);
    }
}
