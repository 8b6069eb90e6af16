/*
 * A Jackson processing exception for generator errors that records no location and keeps the
 * generator in the transient field f.
 */
package x2;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;

public abstract class c_2 extends JsonProcessingException {

    protected transient JsonGenerator f;

    protected c_2(final String message, final JsonGenerator owner) {
        // Casting null to JsonLocation selects the (String, JsonLocation) superclass constructor
        // instead of an ambiguous call.
        super(message, (com.fasterxml.jackson.core.JsonLocation) null);
        this.f = owner;
    }
}
