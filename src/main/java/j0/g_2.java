package j0;

import com.fasterxml.jackson.core.util.RequestPayload;

/** jackson-core's RequestPayload, under the name e0's copies use. */
public class g_2 extends RequestPayload {
    public g_2(byte[] bytes, String charset) {
        super(bytes, charset);
    }
}
