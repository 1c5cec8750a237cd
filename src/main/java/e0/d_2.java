package e0;

import com.fasterxml.jackson.core.JsonGenerator;

/** jackson-core's JsonGenerator, under the name e0's copies use. */
public abstract class d_2 extends JsonGenerator {
}
