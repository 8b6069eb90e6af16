/*
 * A serializable data holder. title and description start as empty strings rather than null, while
 * regions and url may be null, so readers check those two.
 */
package app.weather2;

import java.io.Serializable;

/**
 * A weather warning of the forecast: a short title, the full description and when it was issued
 * and expires, in epoch milliseconds.
 */
public class WeatherAlert implements Serializable {
    public String title = "";
    public String description = "";
    public long time;
    public long expireTime;
    /**
     * Names of the affected regions; may be null.
     */
    public String[] regions;
    /**
     * Web page with details; null or empty when there is none.
     */
    public String url;
}
