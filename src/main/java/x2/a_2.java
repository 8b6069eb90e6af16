/*
 * A b_2 parser exception that also keeps the JsonToken and Class given to its constructor, in
 * fields m and p.
 */
package x2;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public class a_2 extends b_2 {

    protected final JsonToken m;

    protected final Class<?> p;

    public a_2(final JsonParser owner, final String message, final JsonToken source, final Class<?> errorType) {
        super(owner, message);
        this.m = source;
        this.p = errorType;
    }
}
