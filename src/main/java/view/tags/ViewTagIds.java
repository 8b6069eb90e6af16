/*
 * Exposes the flag and holder view-tag resource ids as constants for use as setTag keys.
 */
package view.tags;

public final class ViewTagIds {
    public static final int flagTagId;
    public static final int holderTagId;

    static {
        flagTagId = com.gallatra.weatherproof.R.id.flagTagId;
        holderTagId = com.gallatra.weatherproof.R.id.holderTagId;
    }
}
