/*
 * Pure computation with no fields: each method reads a ForecastPoint and the WeatherSettings and
 * returns a result, so one instance can be shared. computeClothing fills a new IconCatalog using
 * the index constants. getIconName maps the condition code through substring tests in a fixed
 * order. The boolean methods decide the feels-like, wind and humidity signs. The helpers display,
 * displayWind and isSnow keep the unit conversion and the snow test in one place.
 */
package app.weather2;

import android.content.Context;

import app.weather.ActivitySettings;
import app.weather.WeatherSettings;

import java.util.Locale;

/**
 * Turns a forecast point into what a forecast page shows: the weather icon, the clothing icons for
 * the chosen outdoor activity and the wind and humidity signs. Forecast points hold Celsius, km/h
 * and mm; the thresholds in WeatherSettings and ActivitySettings are in the user's units, so the
 * point's values are converted before they are compared.
 */
public class WeatherIconResolver {
    /**
     * These are indices into IconCatalog.visible; they must stay distinct and within 0 to 25 to
     * fit COUNT.
     */
    public static final int RAINCOAT = 0;
    public static final int UMBRELLA = 1;
    public static final int WINTER_CAP = 2;
    public static final int CAP = 3;
    public static final int SCARF = 4;
    public static final int WINTER_JACKET = 5;
    public static final int JACKET = 6;
    public static final int THIN_JACKET = 7;
    public static final int SWEATER = 8;
    public static final int SHIRT = 9;
    public static final int WINTER_GLOVES = 10;
    public static final int GLOVES = 11;
    public static final int THIN_GLOVES = 12;
    public static final int WINTER_PANTS = 13;
    public static final int PANTS = 14;
    public static final int SHORTS = 15;
    public static final int SNOW_BOOTS = 16;
    public static final int RUBBER_BOOTS = 17;
    public static final int BOOTS = 18;
    public static final int SHOES = 19;
    public static final int THIN_SHOES = 20;
    public static final int SANDALS = 21;
    public static final int SUN_CREAM = 22;
    public static final int SUN_CREAM_LOW = 23;
    public static final int SUN_CREAM_HIGH = 24;
    public static final int SUNGLASSES = 25;

    /**
     * Clothing for the felt temperature (the mean of the apparent minimum and maximum), the rain
     * or snow and the UV index of the point. One item is chosen per body part, the warmest whose
     * threshold the temperature is at or below. A raincoat replaces the umbrella in heavy rain or
     * when the wind is too strong for an umbrella.
     */
    public IconCatalog computeClothing(ForecastPoint point, WeatherSettings settings, int activityIndex, Context context) {
        // A null point yields a catalog with every flag false, so the page shows no clothing.
        IconCatalog catalog = new IconCatalog();
        if (point == null) {
            return catalog;
        }
        // activityIndex is clamped into clothSettings: -1 picks 0, and 7 with three activities
        // picks 2. clothSettings must hold at least one entry.
        int index = Math.max(0, Math.min(activityIndex, settings.clothSettings.length - 1));
        ActivitySettings activity = settings.clothSettings[index];
        boolean[] on = catalog.visible;

        // Example: apparentMin 4 and apparentMax 10 give 7 C, which is then converted to the unit
        // of the thresholds.
        double felt = WeatherSettings.toDisplayTemperature((point.apparentMin + point.apparentMax) / 2.0, settings.temperatureUnit);
        double precipitation = WeatherSettings.rainFromMillimetres(point.precipIntensity, settings.rainVolumeUnit);
        double wind = displayWind(point.windSpeed, settings);
        double gust = displayWind(point.windGust, settings);
        // The snow test decides between the rain items and the snow boots below.
        boolean snowing = isSnow(point.condition);

        // In snow neither umbrella nor raincoat is set. Any one of the three raincoat limits is
        // enough: light rain with a gust at raincoatWindMinGust still gives the raincoat.
        if (!snowing && precipitation >= activity.umbrellaRainMinIntensity) {
            if (precipitation >= activity.raincoatRainMinIntensity
                    || wind >= activity.raincoatWindMinSpeed
                    || gust >= activity.raincoatWindMinGust) {
                on[RAINCOAT] = true;
            } else {
                on[UMBRELLA] = true;
            }
        }

        // Each chain tests the coldest item first and stops at the first match. So a felt
        // temperature below both wintercapMaxTemp and capMaxTemp sets only the winter cap, and one
        // above both sets no headwear.
        if (felt <= activity.wintercapMaxTemp) {
            on[WINTER_CAP] = true;
        } else if (felt <= activity.capMaxTemp) {
            on[CAP] = true;
        }
        on[SCARF] = felt <= activity.scarfMaxTemp;

        // Example with jacket thresholds 0, 10 and 18: felt 7 sets JACKET, and felt 20 sets no
        // jacket at all.
        if (felt <= activity.winterJacketMaxTemp) {
            on[WINTER_JACKET] = true;
        } else if (felt <= activity.jacketMaxTemp) {
            on[JACKET] = true;
        } else if (felt <= activity.thinJacketMaxTemp) {
            on[THIN_JACKET] = true;
        }
        // Exactly one of sweater and shirt is always set.
        if (felt <= activity.sweaterMaxTemp) {
            on[SWEATER] = true;
        } else {
            on[SHIRT] = true;
        }

        if (felt <= activity.winterglovesMaxTemp) {
            on[WINTER_GLOVES] = true;
        } else if (felt <= activity.glovesMaxTemp) {
            on[GLOVES] = true;
        } else if (felt <= activity.glovesThinMaxTemp) {
            on[THIN_GLOVES] = true;
        }

        // Exactly one of winter pants, pants and shorts is set, which the shorts-to-pants swap
        // below relies on.
        if (felt <= activity.winterPantsMaxTemp) {
            on[WINTER_PANTS] = true;
        } else if (felt <= activity.pantsMaxTemp) {
            on[PANTS] = true;
        } else {
            on[SHORTS] = true;
        }
        // A sweater with shorts is evened out to long pants.
        if (activity.optimizeShortLong && on[SWEATER] && on[SHORTS]) {
            on[SHORTS] = false;
            on[PANTS] = true;
        }

        // Exactly one footwear item is set. Snow below snowbootsSnowMinIntensity falls through to
        // the temperature chain, because rubber boots need no snow. Rain below rubberBootsWarmth,
        // or a felt temperature above rubberBootsMaxTemp, also falls through.
        if (snowing && precipitation >= activity.snowbootsSnowMinIntensity) {
            on[SNOW_BOOTS] = true;
        } else if (!snowing && precipitation >= activity.rubberBootsWarmth && felt <= activity.rubberBootsMaxTemp) {
            on[RUBBER_BOOTS] = true;
        } else if (felt <= activity.bootsMaxTemp) {
            on[BOOTS] = true;
        } else if (felt <= activity.shoesMaxTemp) {
            on[SHOES] = true;
        } else if (felt <= activity.thinShoesMaxTemp) {
            on[THIN_SHOES] = true;
        } else {
            on[SANDALS] = true;
        }

        // The UV index is used as given, without conversion. At most one sun cream is set, while
        // sunglasses are decided separately.
        int uv = point.uvIndexMax;
        if (uv >= activity.sunCreamHighMinUVIndex) {
            on[SUN_CREAM_HIGH] = true;
        } else if (uv >= activity.sunCreamMediumMinUVIndex) {
            on[SUN_CREAM] = true;
        } else if (uv >= activity.sunCreamLowMinUVIndex) {
            on[SUN_CREAM_LOW] = true;
        }
        on[SUNGLASSES] = uv >= activity.sunglassesMinUVIndex;
        return catalog;
    }

    /**
     * Drawable name of the weather icon for the point's condition, which may be a WeatherKit code
     * ("PartlyCloudy") or an older one ("partly-cloudy-day"): w_clear, w_partly_cloudy, w_cloudy,
     * w_fog, w_wind, w_rain, w_sleet, w_snow or w_thunderstorm; clear and partly cloudy get
     * "_night" at night.
     */
    public String getIconName(ForecastPoint point, WeatherSettings settings) {
        // Lowercasing and removing - and _ make both spellings compare alike: partly-cloudy-day
        // and PartlyCloudy both contain partlycloudy. A null condition becomes empty and ends at
        // the w_cloudy fallback.
        String code = point.condition == null ? "" : point.condition.toLowerCase(Locale.US).replace("-", "").replace("_", "");
        // Either daylight false or a code such as clear-night (clearnight after normalising) marks
        // night. Only the clear and partly cloudy icons use it.
        boolean night = !point.daylight || code.endsWith("night");
        // The tests run from most to least severe and the first match wins, so a code holding both
        // thunder and rain gives w_thunderstorm.
        if (code.contains("thunder") || code.contains("tornado") || code.contains("hurricane") || code.contains("tropicalstorm")) {
            return "w_thunderstorm";
        }
        // This must come before the broader mixed test below, which would otherwise send it to
        // w_sleet.
        if (code.contains("mixedrainfall")) {
            return "w_rain";
        }
        // freezing is tested before rain, so freezingrain and freezingdrizzle give w_sleet.
        if (code.contains("sleet") || code.contains("freezing") || code.contains("hail") || code.contains("mixed")) {
            return "w_sleet";
        }
        // Snow is tested before rain, so a code containing both gives w_snow.
        if (isSnow(code)) {
            return "w_snow";
        }
        if (code.contains("rain") || code.contains("drizzle") || code.contains("showers")) {
            return "w_rain";
        }
        if (code.contains("fog") || code.contains("haze") || code.contains("smoke") || code.contains("dust")) {
            return "w_fog";
        }
        if (code.contains("wind") || code.contains("breezy")) {
            return "w_wind";
        }
        // This must come before the cloudy test, because partlycloudy also contains cloudy. A code
        // like mostlycloudy therefore gives w_cloudy.
        if (code.contains("partlycloudy") || code.contains("mostlyclear")) {
            return night ? "w_partly_cloudy_night" : "w_partly_cloudy";
        }
        if (code.contains("cloudy")) {
            return "w_cloudy";
        }
        if (code.contains("clear") || code.contains("hot") || code.contains("frigid")) {
            return night ? "w_clear_night" : "w_clear";
        }
        // Unknown or empty codes fall back to w_cloudy.
        return "w_cloudy";
    }

    /**
     * True when the felt temperature differs from the measured one by at least feelsLikeMinDiff.
     */
    public boolean showsFeelsLike(ForecastPoint point, WeatherSettings settings) {
        // Both values are converted to the display unit before subtracting, so feelsLikeMinDiff is
        // read in that unit.
        double maxDiff = display(point.apparentMax, settings) - display(point.tempMax, settings);
        double minDiff = display(point.apparentMin, settings) - display(point.tempMin, settings);
        // The sign is dropped, so feeling colder or warmer both count, and either end of the range
        // is enough. Example in Celsius with feelsLikeMinDiff 3: tempMax 27 and apparentMax 30
        // differ by 3, which gives true.
        return Math.abs(maxDiff) >= settings.feelsLikeMinDiff || Math.abs(minDiff) >= settings.feelsLikeMinDiff;
    }

    /**
     * Sustained wind or gusts alone are enough for the sign.
     */
    public boolean isWindy(ForecastPoint point, WeatherSettings settings) {
        return displayWind(point.windSpeed, settings) >= settings.windySymbolMinSpeed
                || displayWind(point.windGust, settings) >= settings.windySymbolMinGust;
    }

    /**
     * This uses its own second thresholds and does not require isWindy, so both can be true at
     * once.
     */
    public boolean isVeryWindy(ForecastPoint point, WeatherSettings settings) {
        return displayWind(point.windSpeed, settings) >= settings.windySymbolMinSpeed2
                || displayWind(point.windGust, settings) >= settings.windySymbolMinGust2;
    }

    /**
     * It needs both a warm enough maximum and enough humidity; humidity is compared as stored,
     * without conversion.
     */
    public boolean isHumid(ForecastPoint point, WeatherSettings settings) {
        return display(point.tempMax, settings) >= settings.humiditySymbolTempStart
                && point.humidity >= settings.humiditySymbolMinRH;
    }

    public boolean isVeryHumid(ForecastPoint point, WeatherSettings settings) {
        return display(point.tempMax, settings) >= settings.humiditySymbol2TempStart
                && point.humidity >= settings.humiditySymbolMinRH2;
    }

    static double display(double celsius, WeatherSettings settings) {
        return WeatherSettings.toDisplayTemperature(celsius, settings.temperatureUnit);
    }

    /**
     * The km/h value passes through kmhToMs before toDisplayWind converts it to windSpeedUnit.
     */
    static double displayWind(double kmh, WeatherSettings settings) {
        return WeatherSettings.toDisplayWind(WeatherSettings.kmhToMs(kmh), settings.windSpeedUnit);
    }

    /**
     * It accepts raw codes, normalised codes and null; null counts as no snow.
     */
    static boolean isSnow(String condition) {
        String code = condition == null ? "" : condition.toLowerCase(Locale.US);
        return code.contains("snow") || code.contains("blizzard") || code.contains("flurries");
    }
}
