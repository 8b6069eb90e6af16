/*
 * A plain holder with public mutable fields; nothing checks their ranges. Example: with withNow
 * true, index 2 asks for the point that would be index 1 without withNow.
 */
package app.weather2;

/**
 * Which forecast point a page shows. type: 0 a period of today, 1 a day, 2 three hours, 3 an
 * hour. index is the page position; with withNow, index 0 is the current weather and the others
 * move up by one. skipNight leaves out the night period.
 */
public class ForecastRequest {
    public int index;
    public int type;
    public boolean withNow;
    public boolean skipNight;

    public ForecastRequest(int index, int type, boolean withNow, boolean skipNight) {
        this.index = index;
        this.type = type;
        this.withNow = withNow;
        this.skipNight = skipNight;
    }
}
