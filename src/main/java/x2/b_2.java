/*
 * A Jackson processing exception tied to a JsonParser: its location is taken from the parser's
 * current location at construction, and the parser is kept in f and returned by getProcessor.
 */
package x2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;

public abstract class b_2 extends JsonProcessingException {

    /**
     * Transient, so the parser is not serialized with the exception, and getProcessor returns null
     * after deserialization.
     */
    protected transient JsonParser f;

    protected b_2(final JsonParser owner, final String message) {
        // A null owner passes null to the superclass instead of calling getCurrentLocation().
        super(message, owner == null ? null : owner.getCurrentLocation());
        this.f = owner;
    }

    protected b_2(final JsonParser owner, final String message, final Throwable cause) {
        // Applies the same null-owner rule as the two-argument constructor and also records the
        // cause.
        super(message, owner == null ? null : owner.getCurrentLocation(), cause);
        this.f = owner;
    }

    @Override
    public JsonParser getProcessor() {
        return this.f;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
