/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package app.res;

public final class ResourceIds {

    public static final int WIDGET_RES_ID = 2131820711;
}
