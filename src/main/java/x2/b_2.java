package x2;

import v2.k_2;
import v2.l_2;

public abstract class b_2 extends l_2 {

    /**
     * Transient, so c() returns null after deserialization.
     */
    protected transient k_2 f;

    protected b_2(final k_2 owner, final String message) {
        // A null owner passes null to the superclass instead of calling P().
        super(message, owner == null ? null : owner.P());
        this.f = owner;
    }

    protected b_2(final k_2 owner, final String message, final Throwable cause) {
        super(message, owner == null ? null : owner.P(), cause);
        this.f = owner;
    }

    @Override
    public k_2 c() {
        return this.f;
    }

    @Override
    public String getMessage() {
        return super.getMessage();
    }
}
