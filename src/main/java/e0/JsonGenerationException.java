/*
 * A generation error that keeps a reference to the JsonGenerator that raised it. It never has a
 * source location.
 */
package e0;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonProcessingException;

public class JsonGenerationException extends JsonProcessingException {
    /**
     * Transient, so this data is left out when the exception is serialized.
     */
    protected transient JsonGenerator processor;

    public JsonGenerationException(String message, JsonGenerator data) {
        // The cast picks the (String, JsonLocation) super constructor for the null argument, so
        // the exception carries no location.
        super(message, (JsonLocation) null);
        this.processor = data;
    }
}
