package x2;

import v2.k_2;
import v2.n_2;

public class a_2 extends b_2 {

    protected final n_2 m;

    protected final Class<?> p;

    /**
     * Keeps the source and the error type alongside the owner and message.
     */
    public a_2(final k_2 owner, final String message, final n_2 source, final Class<?> errorType) {
        super(owner, message);
        this.m = source;
        this.p = errorType;
    }
}
