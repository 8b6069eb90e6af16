/*
 * Gathers display units, weather symbol thresholds, view flags and eleven ActivitySettings
 * presets, and supplies static converters between the base units Celsius, m/s and mm and the
 * chosen display units. The constructor fills each clothSettings slot with its preset, then
 * switches units for US or DE phone country codes. Thresholds are kept in the current display
 * unit, so setTemperatureUnit, setWindUnit and setRainUnit convert them through the base unit
 * before recording the new unit name. load applies the saved units first and then reads the saved
 * values; save writes the same keys.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import logging.AppLog;

public class WeatherSettings implements Serializable {
  public String temperatureUnit = "celsius"; // celsius or fahrenheit
  /**
   * A temperature difference kept in temperatureUnit, so setTemperatureUnit converts it by scale
   * only.
   */
  public float feelsLikeMinDiff = 3.0f;
  /**
   * These four are converted as absolute temperatures by setTemperatureUnit, so 19 °C becomes 66.2
   * °F; the two RH thresholds below are left unconverted.
   */
  public float humiditySymbolTempStart = 19f;
  public float humiditySymbol2TempStart = 28f;
  public float humiditySymbolTempOrientation = 30f;
  public float humiditySymbolTempOrientation2 = 30f;
  public int humiditySymbolMinRH = 45;
  public int humiditySymbolMinRH2 = 80;
  /**
   * Windy thresholds in windSpeedUnit; the defaults are m/s, so 7 becomes about 15.66 after the US
   * switch to mph.
   */
  public float windySymbolMinSpeed = 7f;
  public float windySymbolMinSpeed2 = 12f;
  public float windySymbolMinGust = 9f;
  public float windySymbolMinGust2 = 14f;
  public String windSpeedUnit = "mps"; // mps = meters per second, kmh = kilometers per hour, mph = miles per hour, knot = nautical miles per hour, beaufort scale
  public String rainVolumeUnit = "mm"; // mm or inch
  public int weatherSlideDuration = 3;
  public boolean weatherShowCurrent = true;
  public boolean weatherNextDayOnEvening = true;
  public boolean weatherCompactView = true;

  public int forecastResolution = 0;
  /**
   * Left at Java's default 0; the eleven indices 0 to 10 address clothSettings, whose length of 11
   * has to match them.
   */
  public static int walkingIndex;
  public static int walkingFreezingQuicklyIndex = 1;
  public static int walkingFreezingSlowlyIndex = 2;
  public static int beachIndex = 3;
  public static int beachLightSkinIndex = 4;
  public static int beachDarkSkinIndex = 5;
  public static int standingSittingIndex = 6;
  public static int joggingIndex = 7;
  public static int bicyclingIndex = 8;
  public static int childrenToSchoolIndex = 9;
  public static int waterSportsIndex = 10;
  // ordering of the activity indices
  public static int activityOrder[] = {
      beachIndex, beachLightSkinIndex, beachDarkSkinIndex,
      walkingFreezingQuicklyIndex, walkingFreezingSlowlyIndex,
      waterSportsIndex, childrenToSchoolIndex,
      joggingIndex, standingSittingIndex, bicyclingIndex,
      walkingIndex
  };
  public boolean locationLiveUpdate;
  /**
   * The "Hawaii (Demo)" forecast is shown while no place is saved; cleared once it was shown.
   */
  public boolean demoEnabled = true;
  public int clothIndex; // index into array clothSettings
  /**
   * Slots are filled in the constructor; load and save address slot i with the key suffix v3_
   * followed by i.
   */
  public ActivitySettings clothSettings[] = new ActivitySettings[11];

  public String weatherIconFile;
  public boolean showClothesSymbols;

  /**
   * Each preset runs on a fresh ActivitySettings because presets shift from the declared values.
   * The unit switches come after the presets so that the preset numbers, written in Celsius, m/s
   * and mm, get converted; switching first would leave them unconverted under the new unit name.
   * phoneCountryCode must not be null, since compareToIgnoreCase is called on it.
   */
  public WeatherSettings(Context context, String phoneCountryCode) {
    clothIndex = 0;
    showClothesSymbols = true;
    weatherIconFile = "weather_and_clothes";
    for (int i = 0; i < clothSettings.length; i++) {
      clothSettings[i] = new ActivitySettings();
    }
    clothSettings[walkingIndex].setWalking(context);
    clothSettings[walkingFreezingQuicklyIndex].setWalkingFreezingQuickly(context);
    clothSettings[walkingFreezingSlowlyIndex].setWalkingFreezingSlowly(context);
    clothSettings[beachIndex].setBeach(context);
    clothSettings[beachLightSkinIndex].setBeachLightSkin(context);
    clothSettings[beachDarkSkinIndex].setBeachDarkSkin(context);
    clothSettings[standingSittingIndex].setStandingSitting(context);
    clothSettings[joggingIndex].setJogging(context);
    clothSettings[bicyclingIndex].setBicycling(context);
    clothSettings[childrenToSchoolIndex].setChildrenToSchool(context);
    clothSettings[waterSportsIndex].setWaterSports(context);
    // adjust units to the country
    if (phoneCountryCode.compareToIgnoreCase("US") == 0) {
      // fahrenheit, mph and inch for the US
      AppLog.logger.info("", "Changing units to US country");
      setTemperatureUnit("fahrenheit");
      // setWindUnit and setRainUnit convert every activity's thresholds too.
      setWindUnit("mph");
      setRainUnit("inch");
    } else if (phoneCountryCode.compareToIgnoreCase("DE") == 0) {
      // kmh for Germany
      AppLog.logger.info("", "Changing units to DE country");
      // Only the wind unit changes for DE: the walking preset's raincoatWindMinSpeed of 7 m/s
      // becomes 25.2 km/h.
      setWindUnit("kmh");
    }
  }

  /**
   * Any unit string other than inch, matched ignoring case, is taken as millimetres and returned
   * unchanged. 100000/3937 is about 25.40005, so 1 in gives about 25.40005 mm.
   */
  public static double rainToMillimetres(double rain, String rainVolume) {
    if (rainVolume.compareToIgnoreCase("inch") == 0) {
      // in = 25.4 mm
      return rain * 100000.0 / 3937.0;
    } else {
      return rain;
    }
  }

  /**
   * The factor is the exact reciprocal of the one in rainToMillimetres, so a round trip returns
   * the input up to double rounding; 0.1 mm gives about 0.003937 in.
   */
  public static double rainFromMillimetres(double rainMillimetres, String rainVolume) {
    if (rainVolume.compareToIgnoreCase("inch") == 0) {
      // in = 25.4 mm
      return rainMillimetres * 3937.0 / 100000.0;
    } else {
      return rainMillimetres;
    }
  }

  /**
   * (50 − 32) × 5 / 9 = 10, so 50 °F gives 10 °C.
   */
  public static double fahrenheitToCelsius(double temperatureFahrenheit) {
    return (temperatureFahrenheit - 32) * 5.0 / 9.0;
  }

  /**
   * Any unit other than fahrenheit, matched ignoring case, returns the Celsius value unchanged.
   */
  public static double toDisplayTemperature(double temperatureCelsius, String temperatureUnit) {
    if (temperatureUnit.compareToIgnoreCase("fahrenheit") == 0) {
      return celsiusToFahrenheit(temperatureCelsius);
    } else {
      return temperatureCelsius;
    }
  }

  /**
   * The inverse of toDisplayTemperature; units other than fahrenheit are already Celsius.
   */
  public static double fromDisplayTemperature(double temperature, String temperatureUnit) {
    if (temperatureUnit.compareToIgnoreCase("fahrenheit") == 0) {
      return fahrenheitToCelsius(temperature);
    } else {
      return temperature;
    }
  }

  /**
   * The 9.0 keeps the arithmetic in double; 10 °C gives 50 °F.
   */
  public static double celsiusToFahrenheit(double temperatureCelsius) {
    return (temperatureCelsius * 9.0 / 5 + 32);
  }

  /**
   * rain is in millimetres. String.format uses the default locale, so the decimal mark can be a
   * comma, and two decimals can hide small values: 0.1 mm in inch mode prints as 0.00 in/h.
   */
  public static String formatRainfall(double rain, String units) {
    double userRain = WeatherSettings.rainFromMillimetres(rain, units);
    String formatter = "%.2f %s";
    String unitFormatted = WeatherSettings.rainUnitLabel(units);
    return String.format(formatter, userRain, unitFormatted);
  }

  public static String rainUnitLabel(String units) {
    if (units.compareToIgnoreCase("inch") == 0) {
      return "in/h"; // in per hour
    } else {
      return "mm/h"; // mm per hour
    }
  }

  public static String temperatureUnitSymbol(String units) {
    if (units.compareToIgnoreCase("fahrenheit") == 0) {
      return "\u00B0" + "F";
    } else {
      return "\u00B0" + "C";
    }
  }

  /**
   * Unknown unit names fall back to the m/s label, matching toDisplayWind.
   */
  public static String windUnitLabel(String units) {
    if (units.compareToIgnoreCase("kmh") == 0) {
      return "km/h"; // kilometer per hour
    } else if (units.compareToIgnoreCase("beaufort") == 0) {
      return "bft"; // wind force
    } else if (units.compareToIgnoreCase("knot") == 0) {
      return "kts"; // knots
    } else if (units.compareToIgnoreCase("mph") == 0) {
      return "mph";
    } else {
      return "m/s"; // mps meters per second
    }
  }

  /**
   * Math.round rounds half up to a whole degree: 21.5 gives 22, and -0.4 gives 0.
   */
  public static String formatTemperatureValue(double temperatureCelsius, String units) {
    double temperatureUnit = WeatherSettings.toDisplayTemperature(temperatureCelsius, units);
    return String.format("%d", (int) Math.round(temperatureUnit));
  }

  public static String formatTemperatureWithUnit(double temperatureCelsius, String units, boolean appendUnit) {
    String formatted = WeatherSettings.formatTemperatureValue(temperatureCelsius, units);
    if (appendUnit) {
      formatted = formatted + WeatherSettings.temperatureUnitSymbol(units);
    }
    return formatted;
  }

  /**
   * The cast truncates toward zero instead of rounding: 7 m/s in mph is about 15.66 and prints as
   * 15 mph.
   */
  public static String formatWind(double wind, String units) {
    double userWind = WeatherSettings.toDisplayWind(wind, units);
    String formatter = "%d %s";
    String unitFormatted = WeatherSettings.windUnitLabel(units);
    return String.format(formatter, (int) userWind, unitFormatted);
  }

  // convert wind speed from m/s to the display unit
  public static double toDisplayWind(double windMeterPerSecond, String units) {
    // Unit names match ignoring case, and anything unrecognized, including mps, returns the m/s
    // value unchanged.
    if (units.compareToIgnoreCase("kmh") == 0) {
      return WeatherSettings.msToKmh(windMeterPerSecond);
    } else if (units.compareToIgnoreCase("beaufort") == 0) {
      return WeatherSettings.msToBeaufort(windMeterPerSecond);
    } else if (units.compareToIgnoreCase("knot") == 0) {
      return msToKnots(windMeterPerSecond);
    } else if (units.compareToIgnoreCase("mph") == 0) {
      return msToMph(windMeterPerSecond);
    } else {
      return windMeterPerSecond;
    }
  }

  /**
   * Computes (v / 0.836)^(2/3), the inverse of beaufortToMs, so 10 m/s gives about 5.23; the
   * result is fractional and not rounded here.
   */
  public static double msToBeaufort(double windMeterPerSecond) {
    double windScale = windMeterPerSecond;
    windScale = windScale / 0.836;
    windScale = Math.pow(windScale, 1.0f / 1.5f);
    return windScale;
  }

  /**
   * 900/463 equals 3600/1852, so 10 m/s gives about 19.44 knots.
   */
  public static double msToKnots(double meterPerSecond) {
    return meterPerSecond * 900 / 463; // 1 knot = 1 sea mile per hour = 1852 meter per hour
  }

  public static double msToMph(double meterPerSecond) {
    return meterPerSecond / 0.44704; // meters per second to miles (statute miles = mile) per hour
  }

  public static double msToKmh(double meterPerSecond) {
    return meterPerSecond * 3.6;
  }

  /**
   * Computes 0.836 × B^1.5, so Beaufort 5 gives about 9.35 m/s; Math.pow returns NaN for a
   * negative input.
   */
  private static double beaufortToMs(double beaufort) {
    double windScale = beaufort;
    windScale = Math.pow(windScale, 1.5);
    windScale = windScale * 0.836;
    return windScale;
  }

  // convert back to m/s
  public static double fromDisplayWind(double value, String unit) {
    // Mirrors toDisplayWind branch by branch; each unit's pair of functions has to stay inverse
    // for setWindUnit to convert without drift.
    if (unit.compareToIgnoreCase("kmh") == 0) {
      return kmhToMs(value);
    } else if (unit.compareToIgnoreCase("beaufort") == 0) {
      return beaufortToMs(value);
    } else if (unit.compareToIgnoreCase("knot") == 0) {
      return knotsToMs(value);
    } else if (unit.compareToIgnoreCase("mph") == 0) {
      return mphToMs(value);
    } else {
      return value;
    }
  }

  /**
   * The inverse of msToKnots, since 463/900 equals 1852/3600.
   */
  private static double knotsToMs(double knots) {
    return knots * 463 / 900;
  }

  private static double mphToMs(double miles) {
    return miles * 0.44704;
  }

  public static double kmhToMs(double kmh) {
    return kmh / 3.6;
  }

  /**
   * Converts through millimetres from the old unit, so rainVolumeUnit may only change after these
   * lines. Every activity is converted. Example: 7.6 mm becomes about 0.299 in.
   */
  public void setRainUnit(String rainUnit) {
    for (ActivitySettings as : clothSettings) {
      as.raincoatRainMinIntensity = (float) rainFromMillimetres(rainToMillimetres(as.raincoatRainMinIntensity, rainVolumeUnit), rainUnit);
      as.rubberBootsWarmth = (float) rainFromMillimetres(rainToMillimetres(as.rubberBootsWarmth, rainVolumeUnit), rainUnit);
      as.snowbootsSnowMinIntensity = (float) rainFromMillimetres(rainToMillimetres(as.snowbootsSnowMinIntensity, rainVolumeUnit), rainUnit);
      as.umbrellaRainMinIntensity = (float) rainFromMillimetres(rainToMillimetres(as.umbrellaRainMinIntensity, rainVolumeUnit), rainUnit);
    }
    rainVolumeUnit = rainUnit;
  }

  /**
   * Each absolute threshold goes from the old unit to Celsius and then to targetUnit, so walking's
   * jacketMaxTemp of 10 °C becomes 50 °F. temperatureUnit is updated only at the end because every
   * line above reads it as the source unit. Converting to the current unit leaves values unchanged
   * apart from float rounding.
   */
  public void setTemperatureUnit(String targetUnit) {
    // Subtracting the converted zero removes the offset from the difference: 3 °C gives 37.4 − 32
    // = 5.4 °F.
    this.feelsLikeMinDiff = (float) toDisplayTemperature(fromDisplayTemperature(this.feelsLikeMinDiff, this.temperatureUnit), targetUnit)
        - (float) toDisplayTemperature(fromDisplayTemperature(0.0, this.temperatureUnit), targetUnit);
    humiditySymbolTempOrientation = (float) toDisplayTemperature(fromDisplayTemperature(humiditySymbolTempOrientation, temperatureUnit), targetUnit);
    humiditySymbolTempOrientation2 = (float) toDisplayTemperature(fromDisplayTemperature(humiditySymbolTempOrientation2, temperatureUnit), targetUnit);
    humiditySymbolTempStart = (float) toDisplayTemperature(fromDisplayTemperature(humiditySymbolTempStart, temperatureUnit), targetUnit);
    humiditySymbol2TempStart = (float) toDisplayTemperature(fromDisplayTemperature(humiditySymbol2TempStart, temperatureUnit), targetUnit);
    // rubberBootsMaxTemp is converted here even though shiftTemperatures leaves it out.
    for (int i = 0; i < clothSettings.length; i++) {
      ActivitySettings as = clothSettings[i];
      as.winterJacketMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.winterJacketMaxTemp, temperatureUnit), targetUnit);
      as.jacketMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.jacketMaxTemp, temperatureUnit), targetUnit);
      as.thinJacketMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.thinJacketMaxTemp, temperatureUnit), targetUnit);
      as.sweaterMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.sweaterMaxTemp, temperatureUnit), targetUnit);
      as.winterPantsMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.winterPantsMaxTemp, temperatureUnit), targetUnit);
      as.pantsMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.pantsMaxTemp, temperatureUnit), targetUnit);
      as.rubberBootsMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.rubberBootsMaxTemp, temperatureUnit), targetUnit);
      as.bootsMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.bootsMaxTemp, temperatureUnit), targetUnit);
      as.shoesMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.shoesMaxTemp, temperatureUnit), targetUnit);
      as.thinShoesMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.thinShoesMaxTemp, temperatureUnit), targetUnit);
      as.wintercapMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.wintercapMaxTemp, temperatureUnit), targetUnit);
      as.capMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.capMaxTemp, temperatureUnit), targetUnit);
      as.scarfMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.scarfMaxTemp, temperatureUnit), targetUnit);
      as.winterglovesMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.winterglovesMaxTemp, temperatureUnit), targetUnit);
      as.glovesMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.glovesMaxTemp, temperatureUnit), targetUnit);
      as.glovesThinMaxTemp = (float) toDisplayTemperature(fromDisplayTemperature(as.glovesThinMaxTemp, temperatureUnit), targetUnit);
    }
    temperatureUnit = targetUnit;
  }

  /**
   * All windy symbol thresholds and every activity's raincoat thresholds are converted. Going
   * through m/s lets the nonlinear Beaufort scale convert to and from any other unit.
   */
  public void setWindUnit(String targetUnit) {
    // In the DE switch, windySymbolMinGust goes from 9 m/s to 32.4 km/h.
    windySymbolMinSpeed = (float) toDisplayWind(fromDisplayWind(windySymbolMinSpeed, windSpeedUnit), targetUnit);
    windySymbolMinSpeed2 = (float) toDisplayWind(fromDisplayWind(windySymbolMinSpeed2, windSpeedUnit), targetUnit);
    windySymbolMinGust = (float) toDisplayWind(fromDisplayWind(windySymbolMinGust, windSpeedUnit), targetUnit);
    windySymbolMinGust2 = (float) toDisplayWind(fromDisplayWind(windySymbolMinGust2, windSpeedUnit), targetUnit);
    for (ActivitySettings as : clothSettings) {
      as.raincoatWindMinSpeed = (float) toDisplayWind(fromDisplayWind(as.raincoatWindMinSpeed, windSpeedUnit), targetUnit);
      as.raincoatWindMinGust = (float) toDisplayWind(fromDisplayWind(as.raincoatWindMinGust, windSpeedUnit), targetUnit);
    }
    windSpeedUnit = targetUnit;
  }

  /**
   * The unit setters run first and convert the in-memory defaults into the saved units, so the
   * values read next fall back to defaults that are already in the right unit. The saved numbers
   * were written in those same units and are read as they are; reading them before setting the
   * units would convert them a second time.
   */
  public void load(SharedPreferences preferences) {
    setTemperatureUnit(preferences.getString("temperatureUnit", this.temperatureUnit));
    setWindUnit(preferences.getString("windSpeedUnit", this.windSpeedUnit));
    setRainUnit(preferences.getString("rainVolumeUnit", this.rainVolumeUnit));

    feelsLikeMinDiff = preferences.getFloat("feelsLikeMinDiff", this.feelsLikeMinDiff);
    humiditySymbolTempStart = preferences.getFloat("humiditySymbolTempStart", this.humiditySymbolTempStart);
    humiditySymbol2TempStart = preferences.getFloat("humiditySymbol2TempStart", this.humiditySymbol2TempStart);
    humiditySymbolTempOrientation = preferences.getFloat("humiditySymbolTempOrientation", this.humiditySymbolTempOrientation);
    humiditySymbolTempOrientation2 = preferences.getFloat("humiditySymbolTempOrientation2", this.humiditySymbolTempOrientation2);
    humiditySymbolMinRH = preferences.getInt("humiditySymbolMinRH", this.humiditySymbolMinRH);
    humiditySymbolMinRH2 = preferences.getInt("humiditySymbolMinRH2", this.humiditySymbolMinRH2);
    windySymbolMinSpeed = preferences.getFloat("windySymbolMinSpeed", this.windySymbolMinSpeed);
    windySymbolMinSpeed2 = preferences.getFloat("windySymbolMinSpeed2", this.windySymbolMinSpeed2);
    windySymbolMinGust = preferences.getFloat("windySymbolMinGust", this.windySymbolMinGust);
    windySymbolMinGust2 = preferences.getFloat("windySymbolMinGust2", this.windySymbolMinGust2);
    weatherSlideDuration = preferences.getInt("weatherSlideDuration", this.weatherSlideDuration);
    weatherShowCurrent = preferences.getBoolean("weatherShowCurrent", this.weatherShowCurrent);
    weatherNextDayOnEvening = preferences.getBoolean("weatherNextDayOnEvening", this.weatherNextDayOnEvening);
    weatherCompactView = preferences.getBoolean("weatherCompactView", this.weatherCompactView);
    forecastResolution = preferences.getInt("forecastResolution", this.forecastResolution);
    locationLiveUpdate = preferences.getBoolean("weatherLocationLiveUpdate", this.locationLiveUpdate);
    demoEnabled = preferences.getBoolean("weatherDemoEnabled", this.demoEnabled);
    // Must stay within 0 to 10, since toString indexes clothSettings with it.
    clothIndex = preferences.getInt("clothIndex", this.clothIndex);
    for (int i = 0; i < clothSettings.length; i++) {
      // Each activity loads with the same suffix save uses, v3_ followed by its index, and falls
      // back to its converted preset values.
      clothSettings[i].load(preferences, "v3_" + String.valueOf(i));
    }
    showClothesSymbols = preferences.getBoolean("showClothesSymbols", showClothesSymbols);
    weatherIconFile = preferences.getString("weatherIconFile", weatherIconFile);
  }

  /**
   * Only the selected activity's settings are included, appended through
   * ActivitySettings.toString.
   */
  public String toString() {
    return ", temperatureUnit='" + temperatureUnit + '\''
        + ", feelsLikeMinDiff='" + feelsLikeMinDiff
        + "', humiditySymbolTempStart='" + humiditySymbolTempStart
        + "', humiditySymbol2TempStart='" + humiditySymbol2TempStart
        + "', humiditySymbolTempOrientation='" + humiditySymbolTempOrientation
        + "', humiditySymbolTempOrientation2='" + humiditySymbolTempOrientation2
        + "', humiditySymbolMinRH='" + humiditySymbolMinRH
        + "', humiditySymbolMinRH2='" + humiditySymbolMinRH2
        + "', windySymbolMinSpeed='" + windySymbolMinSpeed
        + "', windySymbolMinSpeed2='" + windySymbolMinSpeed2
        + "', windySymbolMinGust='" + windySymbolMinGust
        + "', windySymbolMinGust2='" + windySymbolMinGust2
        + "', weatherSlideDuration='" + weatherSlideDuration
        + "', weatherShowCurrent='" + weatherShowCurrent
        + "', weatherNextDayOnEvening='" + weatherNextDayOnEvening
        + "', weatherCompactView='" + weatherCompactView
        + "', forecastResolution='" + forecastResolution
        + "', weatherLocationLiveUpdate='" + locationLiveUpdate
        + "', weatherDemoEnabled='" + demoEnabled
        + "', clothIndex='" + clothIndex
        + "', clothSettings='" + clothSettings[clothIndex].toString()
        + "', showClothesSymbols='" + showClothesSymbols
        + "', iconFile='" + weatherIconFile + '\''
        ;
  }

  /**
   * Unit names are written next to the numbers so that load can restore each unit before reading
   * values expressed in it; the caller commits or applies the editor.
   */
  public void save(SharedPreferences.Editor editor) {
    editor.putString("temperatureUnit", temperatureUnit);
    editor.putFloat("feelsLikeMinDiff", feelsLikeMinDiff);
    editor.putFloat("humiditySymbolTempStart", humiditySymbolTempStart);
    editor.putFloat("humiditySymbol2TempStart", humiditySymbol2TempStart);
    editor.putFloat("humiditySymbolTempOrientation", humiditySymbolTempOrientation);
    editor.putFloat("humiditySymbolTempOrientation2", humiditySymbolTempOrientation2);
    editor.putInt("humiditySymbolMinRH", humiditySymbolMinRH);
    editor.putInt("humiditySymbolMinRH2", humiditySymbolMinRH2);
    editor.putFloat("windySymbolMinSpeed", windySymbolMinSpeed);
    editor.putFloat("windySymbolMinSpeed2", windySymbolMinSpeed2);
    editor.putFloat("windySymbolMinGust", windySymbolMinGust);
    editor.putFloat("windySymbolMinGust2", windySymbolMinGust2);
    editor.putString("windSpeedUnit", windSpeedUnit);
    editor.putString("rainVolumeUnit", rainVolumeUnit);
    editor.putInt("weatherSlideDuration", weatherSlideDuration);
    editor.putBoolean("weatherShowCurrent", weatherShowCurrent);
    editor.putBoolean("weatherNextDayOnEvening", weatherNextDayOnEvening);
    editor.putBoolean("weatherCompactView", weatherCompactView);
    editor.putInt("forecastResolution", forecastResolution);
    editor.putBoolean("weatherLocationLiveUpdate", locationLiveUpdate);
    editor.putBoolean("weatherDemoEnabled", demoEnabled);
    editor.putInt("clothIndex", clothIndex);
    // Writes each activity under the same v3_ suffix that load reads.
    for (int i = 0; i < clothSettings.length; i++) {
      clothSettings[i].save(editor, "v3_" + String.valueOf(i));
    }
    editor.putBoolean("showClothesSymbols", showClothesSymbols);
    editor.putString("weatherIconFile", weatherIconFile);
  }
}
