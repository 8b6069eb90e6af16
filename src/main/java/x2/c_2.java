package x2;

import v2.h_2;
import v2.l_2;

public abstract class c_2 extends l_2 {

    /**
     * Transient, so the owner is lost when the object is serialized.
     */
    protected transient h_2 f;

    protected c_2(final String message, final h_2 owner) {
        // Always passes null as the superclass's second argument.
        super(message, null);
        this.f = owner;
    }
}
