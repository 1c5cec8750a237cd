/*
 * A parse error that keeps a reference to its JsonParser, and takes its location from the parser
 * when one is given. withRequestPayload keeps no payload, and getMessage adds nothing to the
 * superclass message.
 */
package e0;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.RequestPayload;

public class JsonParseException extends JsonProcessingException {

    protected transient JsonParser processor;

    public JsonParseException(JsonParser source, String message) {
        // A null source is allowed. In that case null is passed on instead of calling source.getCurrentLocation().
        super(message, source == null ? null : source.getCurrentLocation());
        this.processor = source;
    }
    public JsonParseException(JsonParser source, String message, Throwable cause) {
        // Null handling for the source is the same as in the two-argument constructor, with the
        // cause passed through to the superclass.
        super(message, source == null ? null : source.getCurrentLocation(), cause);
        this.processor = source;
    }

    /**
     * Ignores the payload and returns this same instance.
     */
    public JsonParseException withRequestPayload(RequestPayload payload) {
        return this;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }


}
