/*
 * Mutable record of one forecast sample or aggregated span; max fields start at -99999 and min
 * fields at 99999, so the first Math.max or Math.min in aggregation takes the sample's own value.
 */
package app.weather2;

public class ForecastPoint {
    public long time;
    public double tempMax =-99999.0;
    public double apparentMax =-99999.0;
    public double tempMin =99999.0;
    public double apparentMin =99999.0;
    public int humidity;
    public double precipChance;
    public int precipAmount;
    public double windSpeed;
    public double windDirection;
    public double windGust;
    public double precipIntensity;
    public String condition="";
    public int uvIndexMax=0;
    public int uvIndexMin=0;
    public boolean daylight=true;
}
