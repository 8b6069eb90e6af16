/*
 * Parses a weather JSON reply into ForecastPoint arrays and derives the views the UI asks for.
 * parse fills current, daily, hourly and alerts through fillPoint, then uses the server read time
 * to group the hourly points into periods (successive mornings, afternoons, evenings and nights)
 * and threeHourly (eight three-hour blocks), and rebuilds daily[0] from the day-parts before the
 * next night. Every grouping is merged by aggregate, which keeps the most severe condition by
 * conditionCodes order and the extremes of the numeric fields. pointFor, slotIndex and timeLabel
 * map a ForecastRequest (type 0 periods, 1 daily, 2 three-hourly, 3 hourly, optionally with a
 * leading now slot) to a point and its label, so parse must succeed before any lookup.
 */
package app.weather2;

import android.content.Context;
import android.text.format.DateUtils;

import com.gallatra.weatherproof.R;

import app.settings.SettingsHelper;
import logging.AppLog;
import location.ErrorInfo;
import app.units.UnitConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherForecast
{

    /**
     * ISO parser used by parseDate for every timestamp in the reply.
     */
    SimpleDateFormat dateParser = SettingsHelper.createIsoDateFormat();
    /**
     * Set only by the parsing constructor; WeatherFetcher.load checks it.
     */
    boolean valid = false;

    public ErrorInfo location;
    public String rawJson;
    /**
     * Hour of day of readTime; hourly labels start from it.
     */
    public int currentHour;
    /**
     * Hour that the threeHourly labels start from.
     */
    public int threeHourStart;
    /**
     * Server read time in epoch ms; anchors the period and three-hour grouping.
     */
    public long readTime;

    public ForecastPoint current;
    /**
     * One entry per day from forecastDaily, or a single empty point when absent; buildTimeOfDay
     * replaces daily[0] with an hourly aggregate.
     */
    public ForecastPoint daily[];
    public ForecastPoint hourly[];
    /**
     * Eight blocks of hourly aggregates starting at hourly[0].
     */
    public ForecastPoint threeHourly[];
    /**
     * Ten successive day-parts starting at timeOfDay; entries stay as fresh points once hourly
     * data runs out.
     */
    public ForecastPoint periods[];

    public WeatherAlert[] alerts;

    /**
     * Day part of periods[0], taken from readTime with periodOf's one-hour advance.
     */
    public DayPeriod timeOfDay;

    public enum DayPeriod {
        Morning,
        AfterNoon,
        Evening,
        Night
    }

    /**
     * Day part covered by periods[offset], wrapping every four: with timeOfDay Evening (ordinal
     * 2), offset 3 gives (2+3)%4 = 1, AfterNoon.
     */
    public DayPeriod periodAt(int offset)
    {
        return DayPeriod.values()[ (timeOfDay.ordinal() + offset) % 4 ];
    }

    // ordered from most to least severe
    String[] conditionCodes = {
            "Tornado", "TropicalStorm", "Hurricane", "SevereThunderstorm",
            "Thunderstorms", "IsolatedThunderstorms", "ScatteredThunderstorms",
            "Blizzard", "HeavySnow", "HeavyRain", "FreezingRain", "FreezingDrizzle", "BlowingSnow",
            "Hail", "MixedSnowAndSleet", "MixedRainAndSleet", "MixedRainAndSnow", "MixedSnowAndClear",  "MixedSleetAndClear", "MixedRainAndClear", "Sleet", "Snow", "SnowShowers", "ScatteredSnowShowers", "MixedRainfall",
            "Rain", "Showers", "ScatteredShowers", "Drizzle",
            "Fog", "Haze", "Dust", "Flurries", "Breezy", "Windy", "Hot", "Frigid",
            "Cloudy", "Smoke", "MostlyCloudy", "PartlyCloudy", "MostlyClear", "Clear"
    };

    /**
     * Selects which JSON fields fillPoint reads.
     */
    enum ForecastType{
        CURRENT,
        HOURLY,
        DAILY
    }

    /**
     * Copies one JSON entry into p. For DAILY, condition, start time, precipitation, humidity and
     * wind come from the nested daytimeForecast object while temperatures and UV stay at top
     * level; for the other types ja and jp are the same object. Current points have no
     * precipitation chance and daily ones no daylight flag or intensity. Wind values pass through
     * UnitConverter.msToKmh; the apparent temperatures come from apparentTemperature with a UV
     * term scaled by sky cover.
     */
    private void fillPoint(JSONObject jp, ForecastPoint p, ForecastType forecastType) throws JSONException
    {
        JSONObject ja = jp;
        if(forecastType==ForecastType.DAILY){
            ja = jp.getJSONObject("daytimeForecast");
        }
        // Current points take asOf; hourly and daily points take forecastStart.
        p.time = parseDate(ja.getString(forecastType==ForecastType.CURRENT?"asOf":"forecastStart"));
        p.condition = ja.getString("conditionCode");
        if (forecastType!=ForecastType.DAILY)
            p.daylight = jp.getBoolean("daylight");
        if(forecastType!=ForecastType.CURRENT)
            p.precipChance = ja.getDouble("precipitationChance");
        if (ja.has("precipitationAmount"))
            p.precipAmount = ja.getInt("precipitationAmount");
        if (forecastType!=ForecastType.DAILY)
            p.precipIntensity = jp.getDouble("precipitationIntensity");
        p.tempMax = jp.getDouble(forecastType==ForecastType.DAILY?"temperatureMax":"temperature");
        // A single-time point gets equal min and max.
        if(forecastType==ForecastType.DAILY)
         p.tempMin = jp.getDouble("temperatureMin");
        else
            p.tempMin = p.tempMax;
        // Fraction to percent, truncated: 0.876 becomes 87.
        p.humidity = (int)(ja.getDouble("humidity")*100.0);
        p.windSpeed = UnitConverter.msToKmh(ja.getDouble("windSpeed"));
        if(ja.has("windGust"))
            p.windGust = UnitConverter.msToKmh(ja.getDouble("windGust"));
        else
            p.windGust = p.windSpeed;
        if (ja.has("windDirection"))
            p.windDirection = ja.getInt("windDirection");
        // When uvIndex is absent both UV fields stay 0.
        if (jp.has("uvIndex"))
        {
            p.uvIndexMin = p.uvIndexMax = jp.getInt("uvIndex");
        }

        {
            // Integer UV is halved for any condition but Clear, then cut to two thirds for any but
            // MostlyClear: Clear only loses a third (9 to 6), MostlyClear is only halved (9 to 4),
            // and every other condition gets both (9 to 4 to 2).
            double w = p.windSpeed;
            int uv = p.uvIndexMax;
            if (!p.condition.equals("Clear"))
                uv  /= 2;
            if (!p.condition.equals("MostlyClear"))
                uv = uv * 2/3;
            p.apparentMax = apparentTemperature(p.tempMax, w, p.humidity, uv);
            p.apparentMin = apparentTemperature(p.tempMin, w, p.humidity, uv);
        }
    }

    /**
     * Hour 0 to 23 of an epoch-ms time in the calendar SettingsHelper supplies.
     */
    static int hourOfDay(long d, Context context)
    {
        Calendar cal = SettingsHelper.getCalendar(context);
        cal.setTimeInMillis(d);
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Buckets the hour into Night before 6, Morning before 12, AfterNoon before 18 and Evening
     * after, with every boundary moved earlier by advance; with advance 1, 17:30 already counts as
     * Evening and 23:00 as Night.
     */
    public static DayPeriod periodOf(long d, int advance, Context context)
    {
        int hourOfDay = hourOfDay(d,context);
        if (hourOfDay < 6-advance)
            return DayPeriod.Night;
        else if( hourOfDay < 12-advance)
            return DayPeriod.Morning;
        else if( hourOfDay < 18-advance)
            return DayPeriod.AfterNoon;
        else if( hourOfDay < 24-advance)
            return DayPeriod.Evening;
        else
            return DayPeriod.Night;
    }

    /**
     * Localized label for a day part, from string resources.
     */
    public static String periodName(Context context, DayPeriod dp)
    {
        switch (dp)
        {
            case Morning:
                return context.getString(R.string.morning);
            case AfterNoon:
                return context.getString(R.string.noon_afternoon);
            case Evening:
                return context.getString(R.string.evening);
            case Night:
                return context.getString(R.string.night);
        }
        return "";
    }

    /**
     * Merges hourly[start_i] through hourly[end_i], both inclusive and both valid indices, into
     * dst: the most severe condition wins, max fields take the maximum and min fields the minimum,
     * precipitation amount is summed and wind direction is the circular mean. dst should be a
     * fresh ForecastPoint so its starting values do not outweigh the hours.
     */
    private void aggregate(ForecastPoint dst, int start_i, int end_i, Context context, boolean alwaysDaylight)
    {
        dst.time = hourly[start_i].time;
        double dx = 0.0;
        double dy = 0.0;
        double n = 0;
        int day_hours = 0;
        int night_hours = 0;
        int snow=0, sleet=0,rain=0, clear=0;
        for (int i = start_i; i <= end_i; i++) {
            if(isMoreSevere(dst.condition, hourly[i].condition))
                dst.condition = hourly[i].condition;
            ForecastPoint hi = hourly[i];
            if(hi.daylight)
                day_hours++;
            else
                night_hours++;
            // Daylight follows the majority of hours seen so far and a tie keeps the previous
            // value; with alwaysDaylight, night majorities never clear it and any daylight hour
            // sets it.
            if(night_hours>day_hours && !alwaysDaylight)
                dst.daylight = false;
            if(day_hours>night_hours || (alwaysDaylight && day_hours>0))
                dst.daylight = true;
            // Hours are counted per precipitation family; Showers and Drizzle count as rain, and
            // because contains is used a MostlyClear or MixedRainAndClear hour counts as clear
            // too.
            if(hi.condition.contains("Snow"))
                snow++;
            if(hourly[i].condition.contains("Rain") || hourly[i].condition.contains("Showers") || hourly[i].condition.contains("Drizzle"))
                rain++;
            if(hourly[i].condition.contains("Sleet"))
                sleet++;
            if(hourly[i].condition.contains("Clear"))
                clear++;
            int mixedCount =0;
            if(snow>0)
                mixedCount++;
            if(rain>0)
                mixedCount++;
            if(sleet>0)
                mixedCount++;
            if(clear>0)
                mixedCount++;
            // Mixed labels apply only while the condition so far ranks no higher than
            // MixedSnowAndSleet, so storms, blizzards, heavy rain and hail are kept. If two or
            // more families have appeared, the first matching pair sets the label: a Snow hour
            // then a Clear hour leaves Snow after the first pass and MixedSnowAndClear after the
            // second.
            if(!isMoreSevere("MixedSnowAndSleet", dst.condition))
            {
                if(mixedCount>1)
                {
                    if(snow>0 && sleet >0)
                        dst.condition = "MixedSnowAndSleet";
                    else
                    if(rain>0 && sleet >0)
                        dst.condition = "MixedRainAndSleet";
                    else
                    if(rain>0 && snow>0)
                        dst.condition = "MixedRainAndSnow";
                    else
                    if(clear>0 && sleet>0)
                        dst.condition = "MixedSleetAndClear";
                    else
                    if(clear>0 && snow>0)
                        dst.condition = "MixedSnowAndClear";
                    else
                    if(rain>0 && clear>0)
                        dst.condition = "MixedRainAndClear";
                }
            }
            dst.tempMax = Math.max(dst.tempMax, hourly[i].tempMax);
            dst.tempMin = Math.min(dst.tempMin, hourly[i].tempMin);
            dst.apparentMax = Math.max(dst.apparentMax, hourly[i].apparentMax);
            dst.apparentMin = Math.min(dst.apparentMin, hourly[i].apparentMin);
            dst.uvIndexMax = Math.max(dst.uvIndexMax, hourly[i].uvIndexMax);
            dst.uvIndexMin = Math.min(dst.uvIndexMin, hourly[i].uvIndexMin);
            dst.windSpeed = Math.max(dst.windSpeed, hourly[i].windSpeed);
            dst.windGust = Math.max(dst.windGust, hourly[i].windGust);
            dst.precipIntensity = Math.max(dst.precipIntensity, hourly[i].precipIntensity);
            dst.precipChance = Math.max(dst.precipChance, hourly[i].precipChance);
            dst.precipAmount += hi.precipAmount;
            dst.humidity = Math.max(dst.humidity, hi.humidity);

            // Directions are averaged as unit vectors, so 350 and 10 degrees give 0 rather than
            // 180; atan2 yields -180 to 180, so 260 and 270 average to -95.
            dx += Math.cos(Math.toRadians(hourly[i].windDirection));
            dy += Math.sin(Math.toRadians(hourly[i].windDirection));
            n++;
        }
        if(n!=0)
            dst.windDirection = Math.round(Math.toDegrees(Math.atan2(dy / n, dx / n)));

    }

    /**
     * Advances from start_i while hours fall in day part dp, never past the last index, then
     * aggregates start_i through the stopping index, which is the first hour outside dp and so
     * belongs to both this run and the next. Example: Morning from 06:00 stops at the 12:00 hour
     * and aggregates 06:00 to 12:00. Nothing is aggregated when hourly[start_i] is outside dp or
     * is the last hour; the returned index starts the next run.
     */
    private int aggregateRun(ForecastPoint dst, int start_i, DayPeriod dp, Context context, boolean alwaysDayLight)
    {
        int i = start_i;
        while(i+1<hourly.length && periodOf(hourly[i].time,0, context) == dp)
        {
            i++;
        }
        if (i != start_i)
            aggregate(dst,start_i, i, context, alwaysDayLight);
        return i;
    }

    /**
     * True when b ranks strictly more severe than a, that is earlier in conditionCodes, matched
     * case-insensitively. An unlisted b never wins and an unlisted a (such as the initial empty
     * condition) loses to any listed b. Example: a Rain (25), b Snow (21) gives true. The scan
     * stops once both positions are found.
     */
    private boolean isMoreSevere(String a, String b)
    {
        int ia = -1;
        int ib = -1;
        for(int i=0;ia==-1 || ib==-1;i++)
        {
            if(i>=conditionCodes.length)
                break;

            if(conditionCodes[i].compareToIgnoreCase(a)==0)
                ia = i;
            if(conditionCodes[i].compareToIgnoreCase(b)==0)
                ib = i;
        }

        if(ia == -1 && ib==-1)
            return false;
        if(ia >=0 && ib==-1)
            return false;
        if(ia==-1 && ib>=0)
            return true;
        if(ib<ia)
            return true;
        return false;
    }

    /**
     * Starts from the air temperature and adds corrections: a wind-chill delta at or below 20 °C
     * with wind above 4.8, a heat-index delta computed in Fahrenheit at or above 80 °F and 40
     * percent humidity, and a UV bonus. Example: 10 °C, wind 20, UV 0 gives 13.12 + 6.215 - 18.36
     * + 6.40, about 7.4.
     */
    double apparentTemperature(double tempInCelsius, double windInKmph, double relHumidityInPercent, int uvIndex)
    {
        double res = tempInCelsius;
        // wind chill
        if(tempInCelsius<=20.0 && windInKmph>4.8){
            double v16 = Math.pow(windInKmph, 0.16);
            res += 13.12 + 0.6215 * tempInCelsius - 11.37 * v16 + 0.3965 *  tempInCelsius * v16 - tempInCelsius;
        }
        double TF = UnitConverter.celsiusToFahrenheit(tempInCelsius);
        if( TF >= 80.0 && relHumidityInPercent >= 40.0) {
            // heat index, computed in Fahrenheit
            double HI = -42.379 + 2.04901523 * TF + 10.14333127 * relHumidityInPercent - .22475541 * TF * relHumidityInPercent - .00683783 *TF*TF
                    - .05481717 * relHumidityInPercent*relHumidityInPercent + .00122874 * TF*TF * relHumidityInPercent + .00085282 * TF * relHumidityInPercent*relHumidityInPercent - .00000199 * TF*TF * relHumidityInPercent*relHumidityInPercent;
            res += UnitConverter.fahrenheitToCelsius(HI) - tempInCelsius;
        }

        // Integer division: UV 6 adds 48/11 = 4 degrees, UV 1 adds 0.
        res += 8*uvIndex/11;
        return res;
    }

    /**
     * Type 0 returns current for the now slot, otherwise periods at slotIndex. Types 1 to 3
     * subtract one from index when withNow is set, so index 0 then means current, and read daily,
     * threeHourly or hourly. Any other type gives null.
     */
    public ForecastPoint pointFor(ForecastRequest fr)
    {
        ForecastPoint p=null;
        if(fr.type==0)
        {
            if(slotIndex(fr)==-1)
                p = current;
            else
                p= periods[slotIndex(fr)];
        }
        else {
            int i = fr.index;
            if (fr.withNow)
                i--;
            if (i == -1)
                return current;
            if(fr.type==1)
                return daily[i];
            if(fr.type==2)
                return threeHourly[i];
            if(fr.type==3)
                return hourly[i];
        }
        return p;
    }

    // with skipNight set, the night slot is left out
    public int slotIndex(ForecastRequest fr)
    {
        int i = fr.index;
        if (fr.withNow)
            i--;
        if(fr.skipNight){
            if((timeOfDay == DayPeriod.Night && i>=0)
             ||(timeOfDay == DayPeriod.Evening && i>=1)
             ||(timeOfDay == DayPeriod.AfterNoon && i>=2))
            {
                i++;
            }
        }
        return i;
    }

    /**
     * Type 0 names the day part; type 1 adds i days to the SettingsHelper calendar and shows
     * weekday and numeric date; types 2 and 3 show an hour range in hourFormat, joined by " - ".
     * As in pointFor, withNow makes index 0 the now label.
     */
    public String timeLabel(Context context, ForecastRequest fr, String hourFormat)
    {
        if(fr.type==0) {
            int slot = slotIndex(fr);
            if (slot == -1)
                return context.getString(R.string.now);
            else
                return periodName(context, periodAt(slot));
        }
        int i = fr.index;
        if(fr.withNow)
            i--;
        if (i==-1)
            return context.getString(R.string.now);

        Calendar cal = SettingsHelper.getCalendar(context);

        if(fr.type==1) {
            cal.add(Calendar.DAY_OF_YEAR, i);
            return DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        else if(fr.type==2)
        {
            SimpleDateFormat fmt = new SimpleDateFormat(hourFormat);
            // Three hours per index from threeHourStart: threeHourStart 14 and i 1 give 17:00 to
            // 20:00.
            cal.set(Calendar.HOUR_OF_DAY, threeHourStart);
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.HOUR_OF_DAY,3*i);
            String s = fmt.format(cal.getTime());
            cal.add(Calendar.HOUR_OF_DAY,3);
            return s + " - " + fmt.format(cal.getTime());
        }
        else if(fr.type==3)
        {
            SimpleDateFormat fmt = new SimpleDateFormat(hourFormat);
            // One hour per index from currentHour: currentHour 14 and i 2 give 16:00 to 17:00.
            cal.set(Calendar.HOUR_OF_DAY, currentHour);
            cal.set(Calendar.MINUTE, 0);
            cal.add(Calendar.HOUR_OF_DAY,1*i);
            String s = fmt.format(cal.getTime());
            cal.add(Calendar.HOUR_OF_DAY,1);
            return s + " - " + fmt.format(cal.getTime());
        }
        return "";
    }

    /**
     * Block i aggregates hourly[3i] through hourly[3i+3], so neighbouring blocks share their
     * boundary hour; currentHour only sets where the labels start.
     */
    public void buildThreeHourly(Context context, int currentHour)
    {
        if (hourly.length > 0)
        {
            threeHourly = new ForecastPoint[8];
            threeHourStart = currentHour;
            for(int i=0;i<8;i++)
            {
                threeHourly[i] = new ForecastPoint();
                aggregate(threeHourly[i], i*3, (i+1) *3, context, false);
            }
        }

    }

    /**
     * Fills periods with up to ten consecutive day-part runs from aggregateRun, each starting at
     * the hour where the previous one stopped, beginning with the day part of startTime under a
     * one-hour advance. daily[0] collects the same runs until the next night.
     */
    public void buildTimeOfDay(Context context, long startTime)
    {
        if (hourly.length > 0) {
            periods = new ForecastPoint[10];
            for (int i = 0; i < 10; i++) {
                periods[i] = new ForecastPoint();
            }

            DayPeriod dp = periodOf(startTime, 1, context);
            timeOfDay = dp;

            {
                Calendar cal = SettingsHelper.getCalendar(context);
                cal.setTimeInMillis(hourly[0].time);

                Calendar cal2 = SettingsHelper.getCalendar(context);
                cal2.setTimeInMillis(startTime);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");
                AppLog.logger.log("", "groupWeatherResponseInTimeOfDay: dt " + sdf.format(cal.getTime()));
                AppLog.logger.log("", "groupWeatherResponseInTimeOfDay: now " + sdf.format(cal2.getTime()));
            }

            int morning = 0;
            // Skips to the first hour in the starting day part within 12 hours of startTime, or to
            // the last hour if none matches. Example: read at 17:30 gives Evening, so an hourly
            // 17:00 entry (AfterNoon at advance 0) is skipped and grouping starts at 18:00.
            while (morning + 1 < hourly.length && !(periodOf(hourly[morning].time, 0, context) == dp && Math.abs(hourly[morning].time - startTime) <= 12 * 3600 * 1000)) {
                morning++;
            }
            AppLog.logger.log("", "groupWeatherResponseInTimeOfDay: skipped: " + String.valueOf(morning));

            if (daily != null)
                daily[0] = new ForecastPoint();
            boolean didDaily = true;
            for(int i = 0 ; i < 10; i++) {
                // A night as the very first run still goes into daily[0]; any later night ends
                // daily collection.
                if(i>0 && dp == DayPeriod.Night)
                    didDaily = false;
                if (didDaily && daily != null)
                {
                    aggregateRun(daily[0], morning, dp, context, true);
                }

                morning = aggregateRun(periods[i], morning, dp, context, false);

                // Steps Morning, AfterNoon, Evening, Night, wrapping back to Morning.
                dp = DayPeriod.values()[(dp.ordinal() + 1) % DayPeriod.values().length];
                if(morning>=hourly.length)
                    break;
            }
        }
    }

    /**
     * Stores the raw JSON, then reads the required currentWeather section and the optional daily,
     * hourly and alert sections; any exception while reading is logged with the JSON and returns
     * false. A reply without hourly data also returns false. On success currentHour, periods,
     * daily[0] and threeHourly are derived from the server's readTime rather than the device
     * clock.
     */
    public boolean parse(String jsonString, ErrorInfo _location, Context context)
    {
        rawJson = jsonString;
        try {

            JSONObject jo = new JSONObject(jsonString);
            location = _location;

            {
                JSONObject jp = jo.getJSONObject("currentWeather");
                readTime = parseDate(jp.getJSONObject("metadata").getString("readTime"));
                current = new ForecastPoint();
                fillPoint(jp, current, ForecastType.CURRENT);
                // Single empty daily entry, so buildTimeOfDay has a daily[0] even without
                // forecastDaily.
                daily = new ForecastPoint[1];
                daily[0] = new ForecastPoint();
            }


            if (jo.has("forecastDaily")) {

                JSONArray ja = jo.getJSONObject("forecastDaily").getJSONArray("days");
                if (ja.length() > 0) {
                    daily = new ForecastPoint[ja.length()];
                    for (int i = 0; i < ja.length(); i++) {
                        daily[i] = new ForecastPoint();
                        fillPoint(ja.getJSONObject(i), daily[i], ForecastType.DAILY);
                    }
                }
            }
            if (jo.has("forecastHourly")) {
                JSONArray ja = jo.getJSONObject("forecastHourly").getJSONArray("hours");
                if (ja.length() > 0)
                {
                    hourly = new ForecastPoint[ja.length()];
                    for (int i = 0; i < ja.length(); i++) {
                        hourly[i] = new ForecastPoint();
                        fillPoint(ja.getJSONObject(i), hourly[i], ForecastType.HOURLY);
                    }
                }
            }
            if(jo.has("weatherAlerts")){
                JSONObject jp = jo.getJSONObject("weatherAlerts");
                if (jp.has("alerts")){
                    JSONArray ja = jp.getJSONArray("alerts");
                    if(ja.length()>0){

                        alerts = new WeatherAlert[ja.length()];
                        for(int i=0;i<ja.length();i++)
                        {
                            alerts[i] = new WeatherAlert();
                            JSONObject j = ja.getJSONObject(i);
                            // Title and description both come from description; areaName, when
                            // present, is appended to the description after a blank line.
                            alerts[i].title = j.getString("description");
                            alerts[i].time = parseDate(j.getString("issuedTime"));
                            alerts[i].expireTime = parseDate(j.getString("expireTime"));
                            alerts[i].description = j.getString("description");
                            if(j.has("areaName")){
                                alerts[i].description += "\n\n" + j.getString("areaName");
                            }
                            if(j.has("detailsUrl")){
                                alerts[i].url = j.getString("detailsUrl");
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            AppLog.logger.log("error","Exception WeatherForecast init " + e.getMessage() + jsonString);
            return false;
        }

        // A missing or empty hours array leaves hourly null.
        if(hourly==null)
            return false;

        currentHour = hourOfDay(readTime, context);
        buildTimeOfDay(context, readTime);
        buildThreeHourly(context, currentHour);


        return true;
    }

    /**
     * Epoch milliseconds of an ISO timestamp; an unparsable string is logged and gives 0 instead
     * of throwing.
     */
    public long parseDate(String s)
    {
        Date d = null;
        try {
            d = dateParser.parse(s);
        } catch (ParseException parseException) {
            parseException.printStackTrace();
        }
        if(d!=null)
            return d.getTime();
        return 0;
    }
    /**
     * Empty instance for WeatherFetcher to fill through parse; valid stays false.
     */
    public WeatherForecast(){}
    /**
     * Parses at once and records the outcome in valid.
     */
    public WeatherForecast(String jsonString, ErrorInfo _location, Context context) {
        valid = parse(jsonString, _location, context);
    }
}
