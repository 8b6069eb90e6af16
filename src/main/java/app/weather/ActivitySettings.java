/*
 * Holds one activity's clothing and accessory thresholds as public fields, starting from the
 * walking values declared here. A preset method such as setBeach or setJogging is meant to run
 * once on a fresh instance: it sets the activity name and then either shifts the declared values
 * with shiftTemperatures or shiftUvIndices, or overwrites chosen fields with absolute numbers.
 * load and save move every field through SharedPreferences under a fixed key plus a caller-given
 * suffix, so several instances can share one preferences file. Temperature, wind and rain fields
 * are plain numbers in whatever unit WeatherSettings has converted them to; this class does no
 * unit conversion itself.
 */
package app.weather;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

import com.gallatra.weatherproof.R;

public class ActivitySettings implements Serializable {
  /**
   * Every preset method replaces this with a localized name from string resources, and load keeps
   * the current value when no name was saved.
   */
  public String activityName = "<...>";

  /**
   * Temperature thresholds in the owning WeatherSettings' temperature unit; shiftTemperatures
   * moves all of these MaxTemp fields except rubberBootsMaxTemp.
   */
  public float wintercapMaxTemp = -5;
  public float capMaxTemp = 5;
  public float scarfMaxTemp = 8;
  /**
   * These defaults are millimetre values; WeatherSettings.setRainUnit converts
   * raincoatRainMinIntensity, rubberBootsWarmth, snowbootsSnowMinIntensity and
   * umbrellaRainMinIntensity together.
   */
  public float raincoatRainMinIntensity = 7.6f;
  /**
   * Wind thresholds in the owning settings' wind unit, m/s by default; WeatherSettings.setWindUnit
   * converts both, so 7 m/s becomes 25.2 km/h.
   */
  public float raincoatWindMinSpeed = 7;
  public float raincoatWindMinGust = 11;
  public float winterJacketMaxTemp = 0;
  public float jacketMaxTemp = 10;
  public float thinJacketMaxTemp = 17;
  public float sweaterMaxTemp = 22;
  public float winterglovesMaxTemp = -10;
  public float glovesMaxTemp = 2;
  public float glovesThinMaxTemp = 5;
  public float winterPantsMaxTemp = 0;
  public float pantsMaxTemp = 19;
  /**
   * Converted with the rain thresholds by setRainUnit and stored under the shorter key
   * rubberboots.
   */
  public float rubberBootsWarmth = 7.6f;
  public float snowbootsSnowMinIntensity = 4.5f;
  public float rubberBootsMaxTemp = 26;
  public float bootsMaxTemp = 0;
  public float shoesMaxTemp = 15;
  public float thinShoesMaxTemp = 25;

  public float umbrellaRainMinIntensity = 0.1f;
  /**
   * Whole-number UV thresholds; shiftUvIndices moves them but clamps them to at least 1, 2, 3 and
   * 1 respectively.
   */
  public int sunCreamLowMinUVIndex = 3;
  public int sunCreamMediumMinUVIndex = 6;
  public int sunCreamHighMinUVIndex = 8;
  public int sunglassesMinUVIndex = 6;
  /**
   * Among the presets here, only setWaterSports turns this off.
   */
  public boolean optimizeShortLong = true;

  public ActivitySettings() {
  }

  /**
   * Adds delta to fifteen temperature thresholds through offsetValue, leaving rubberBootsMaxTemp
   * alone. With delta 3 the declared jacketMaxTemp of 10 becomes 13. The shift is relative, so two
   * calls stack, and on a loaded or converted instance it moves the values in that instance's
   * unit.
   */
  public void shiftTemperatures(int delta) {
    winterJacketMaxTemp = offsetValue(winterJacketMaxTemp, delta);
    jacketMaxTemp = offsetValue(jacketMaxTemp, delta);
    thinJacketMaxTemp = offsetValue(thinJacketMaxTemp, delta);
    sweaterMaxTemp = offsetValue(sweaterMaxTemp, delta);
    winterPantsMaxTemp = offsetValue(winterPantsMaxTemp, delta);
    pantsMaxTemp = offsetValue(pantsMaxTemp, delta);
    bootsMaxTemp = offsetValue(bootsMaxTemp, delta);
    shoesMaxTemp = offsetValue(shoesMaxTemp, delta);
    thinShoesMaxTemp = offsetValue(thinShoesMaxTemp, delta);
    wintercapMaxTemp = offsetValue(wintercapMaxTemp, delta);
    capMaxTemp = offsetValue(capMaxTemp, delta);
    scarfMaxTemp = offsetValue(scarfMaxTemp, delta);
    winterglovesMaxTemp = offsetValue(winterglovesMaxTemp, delta);
    glovesMaxTemp = offsetValue(glovesMaxTemp, delta);
    glovesThinMaxTemp = offsetValue(glovesThinMaxTemp, delta);
  }

  /**
   * Moves all four UV thresholds by delta, each clamped by adjustUvIndex to its own floor. With
   * delta -3 the declared 3, 6, 8, 6 become 1 (clamped from 0), 3, 5 and 3.
   */
  void shiftUvIndices(int delta) {
    sunCreamLowMinUVIndex = adjustUvIndex(sunCreamLowMinUVIndex, delta, 1);
    sunCreamMediumMinUVIndex = adjustUvIndex(sunCreamMediumMinUVIndex, delta, 2);
    sunCreamHighMinUVIndex = adjustUvIndex(sunCreamHighMinUVIndex, delta, 3);
    sunglassesMinUVIndex = adjustUvIndex(sunglassesMinUVIndex, delta, 1);
  }

  /**
   * Each field falls back to its current value when its key is absent, so running a preset before
   * load makes that preset the default for keys never saved. Key strings must match save exactly,
   * including the lower-case glovesthinMaxTemp; renaming one on only one side makes stored values
   * fall back to defaults.
   */
  public void load(SharedPreferences preferences, String suffix) {
    activityName = preferences.getString("weatherActivity" + suffix, activityName);
    raincoatRainMinIntensity = preferences.getFloat("raincoatRainMinIntensity" + suffix, raincoatRainMinIntensity);
    umbrellaRainMinIntensity = preferences.getFloat("umbrellaRainMinIntensity" + suffix, umbrellaRainMinIntensity);
    raincoatWindMinSpeed = preferences.getFloat("raincoatWindMinSpeed" + suffix, raincoatWindMinSpeed);
    raincoatWindMinGust = preferences.getFloat("raincoatWindMinGust" + suffix, raincoatWindMinGust);
    winterJacketMaxTemp = preferences.getFloat("winterJacketMaxTemp" + suffix, winterJacketMaxTemp);
    jacketMaxTemp = preferences.getFloat("jacketMaxTemp" + suffix, jacketMaxTemp);
    thinJacketMaxTemp = preferences.getFloat("thinJacketMaxTemp" + suffix, thinJacketMaxTemp);
    sweaterMaxTemp = preferences.getFloat("sweaterMaxTemp" + suffix, sweaterMaxTemp);
    winterPantsMaxTemp = preferences.getFloat("winterPantsMaxTemp" + suffix, winterPantsMaxTemp);
    pantsMaxTemp = preferences.getFloat("pantsMaxTemp" + suffix, pantsMaxTemp);
    rubberBootsWarmth = preferences.getFloat("rubberboots" + suffix, rubberBootsWarmth);
    snowbootsSnowMinIntensity = preferences.getFloat("snowbootsSnowMinIntensity" + suffix, snowbootsSnowMinIntensity);
    rubberBootsMaxTemp = preferences.getFloat("rubberBootsMaxTemp" + suffix, rubberBootsMaxTemp);
    bootsMaxTemp = preferences.getFloat("bootsMaxTemp" + suffix, bootsMaxTemp);
    shoesMaxTemp = preferences.getFloat("shoesMaxTemp" + suffix, shoesMaxTemp);
    thinShoesMaxTemp = preferences.getFloat("thinShoesMaxTemp" + suffix, thinShoesMaxTemp);
    wintercapMaxTemp = preferences.getFloat("wintercapMaxTemp" + suffix, wintercapMaxTemp);
    capMaxTemp = preferences.getFloat("capMaxTemp" + suffix, capMaxTemp);
    scarfMaxTemp = preferences.getFloat("scarfMaxTemp" + suffix, scarfMaxTemp);
    winterglovesMaxTemp = preferences.getFloat("winterglovesMaxTemp" + suffix, winterglovesMaxTemp);
    glovesMaxTemp = preferences.getFloat("glovesMaxTemp" + suffix, glovesMaxTemp);
    glovesThinMaxTemp = preferences.getFloat("glovesthinMaxTemp" + suffix, glovesThinMaxTemp);
    sunCreamLowMinUVIndex = preferences.getInt("sunCreamLowMinUVIndex" + suffix, sunCreamLowMinUVIndex);
    sunCreamMediumMinUVIndex = preferences.getInt("sunCreamMediumMinUVIndex" + suffix, sunCreamMediumMinUVIndex);
    sunCreamHighMinUVIndex = preferences.getInt("sunCreamHighMinUVIndex" + suffix, sunCreamHighMinUVIndex);
    sunglassesMinUVIndex = preferences.getInt("sunglassesMinUVIndex" + suffix, sunglassesMinUVIndex);
    optimizeShortLong = preferences.getBoolean("optimizeShortLong" + suffix, optimizeShortLong);
  }

  /**
   * Only the name and the UV thresholds change: delta -1 turns 3, 6, 8, 6 into 2, 5, 7, 5.
   */
  public void setBeachDarkSkin(Context context) {
    activityName = context.getString(R.string.beach_mountains) + " & " + context.getString(R.string.dark_skin);
    shiftUvIndices(-1);
  }

  public void setBeachLightSkin(Context context) {
    activityName = context.getString(R.string.beach_mountains) + " & " + context.getString(R.string.light_skin);
    shiftUvIndices(-3);
  }

  /**
   * Delta -2 turns the UV thresholds 3, 6, 8, 6 into 1, 4, 6, 4.
   */
  public void setBeach(Context context) {
    activityName = context.getString(R.string.beach_mountains);
    shiftUvIndices(-2);
  }

  /**
   * Assigns absolute values rather than shifting, so the result does not depend on the declared
   * temperatures; the UV and footwear thresholds keep their declared values.
   */
  public void setBicycling(Context context) {
    activityName = context.getString(R.string.bicycling);
    raincoatRainMinIntensity = 2.5f;
    raincoatWindMinSpeed = 0;
    raincoatWindMinGust = 0;
    wintercapMaxTemp = 5;
    capMaxTemp = 10;
    scarfMaxTemp = 12;
    winterglovesMaxTemp = -5;
    glovesMaxTemp = 5;
    glovesThinMaxTemp = 10;
    winterJacketMaxTemp = -3;
    jacketMaxTemp = 8;
    thinJacketMaxTemp = 14;
    sweaterMaxTemp = 22;
    winterPantsMaxTemp = 4;
    pantsMaxTemp = 20;
  }

  /**
   * The +3 shift runs first and moves only temperature fields, so jacketMaxTemp becomes 13 while
   * the rain and wind assignments after it stay exact.
   */
  public void setChildrenToSchool(Context context) {
    activityName = context.getString(R.string.children_to_school);
    shiftTemperatures(3);
    umbrellaRainMinIntensity = 0.5f;
    raincoatWindMinSpeed = 0;
    raincoatWindMinGust = 0;
  }

  public void setJogging(Context context) {
    activityName = context.getString(R.string.jogging);
    raincoatRainMinIntensity = 4;
    raincoatWindMinSpeed = 0;
    raincoatWindMinGust = 0;
    // The shift must come before the absolute assignments below, or they would be moved by -5 too;
    // jacketMaxTemp ends at 5 by shifting, while glovesMaxTemp ends at exactly 5 by overwriting
    // the shifted -3.
    shiftTemperatures(-5);
    winterglovesMaxTemp = -5;
    glovesMaxTemp = 5;
    glovesThinMaxTemp = 10;
    shoesMaxTemp = 25;
    thinShoesMaxTemp = 50;
    bootsMaxTemp = -5;
    rubberBootsMaxTemp = -50;
  }

  /**
   * Shifts every shifted temperature threshold up by 5, so jacketMaxTemp becomes 15.
   */
  public void setStandingSitting(Context context) {
    activityName = context.getString(R.string.standing_sitting);
    shiftTemperatures(5);
    umbrellaRainMinIntensity = 0.05f;
  }

  /**
   * Keeps every declared threshold, which makes the field initializers the walking preset.
   */
  public void setWalking(Context context) {
    activityName = context.getString(R.string.walking);
  }

  public void setWalkingFreezingQuickly(Context context) {
    activityName = context.getString(R.string.walking) + " & " + context.getString(R.string.freezing_quickly);
    // Shifts temperature thresholds up by 3, so sweaterMaxTemp goes from 22 to 25.
    shiftTemperatures(3);
  }

  public void setWalkingFreezingSlowly(Context context) {
    activityName = context.getString(R.string.walking) + " & " + context.getString(R.string.freezing_slowly);
    // Shifts temperature thresholds down by 3, so sweaterMaxTemp goes from 22 to 19.
    shiftTemperatures(-3);
  }

  /**
   * Several thresholds are set to the largest float or int, far above any real reading.
   */
  public void setWaterSports(Context context) {
    activityName = context.getString(R.string.water_sports);
    raincoatRainMinIntensity = Float.MAX_VALUE;
    scarfMaxTemp = 13;
    sunglassesMinUVIndex = Integer.MAX_VALUE;
    umbrellaRainMinIntensity = Float.MAX_VALUE;
    winterJacketMaxTemp = 11;
    jacketMaxTemp = 18;
    thinJacketMaxTemp = 25;
    sweaterMaxTemp = 34;
    winterPantsMaxTemp = 11;
    pantsMaxTemp = 25;
    winterglovesMaxTemp = 0;
    glovesMaxTemp = 5;
    glovesThinMaxTemp = 13;
    rubberBootsWarmth = Float.MAX_VALUE;
    snowbootsSnowMinIntensity = Float.MAX_VALUE;
    bootsMaxTemp = 0;
    shoesMaxTemp = 25;
    rubberBootsMaxTemp = Float.MIN_VALUE;
    thinShoesMaxTemp = Float.MAX_VALUE;
    // The shift runs after sunglassesMinUVIndex was set to Integer.MAX_VALUE, which only drops it
    // by 2; the three sun cream values become 1, 4 and 6.
    shiftUvIndices(-2);
    optimizeShortLong = false;
  }

  /**
   * Writes the same keys load reads, with the same suffix; the caller still has to commit or apply
   * the editor for anything to be stored.
   */
  public void save(SharedPreferences.Editor editor, String suffix) {
    editor.putString("weatherActivity" + suffix, activityName);
    editor.putFloat("raincoatRainMinIntensity" + suffix, raincoatRainMinIntensity);
    editor.putFloat("umbrellaRainMinIntensity" + suffix, umbrellaRainMinIntensity);
    editor.putFloat("raincoatWindMinSpeed" + suffix, raincoatWindMinSpeed);
    editor.putFloat("raincoatWindMinGust" + suffix, raincoatWindMinGust);
    editor.putFloat("winterJacketMaxTemp" + suffix, winterJacketMaxTemp);
    editor.putFloat("jacketMaxTemp" + suffix, jacketMaxTemp);
    editor.putFloat("thinJacketMaxTemp" + suffix, thinJacketMaxTemp);
    editor.putFloat("sweaterMaxTemp" + suffix, sweaterMaxTemp);
    editor.putFloat("winterPantsMaxTemp" + suffix, winterPantsMaxTemp);
    editor.putFloat("pantsMaxTemp" + suffix, pantsMaxTemp);
    editor.putFloat("rubberboots" + suffix, rubberBootsWarmth);
    editor.putFloat("snowbootsSnowMinIntensity" + suffix, snowbootsSnowMinIntensity);
    editor.putFloat("rubberBootsMaxTemp" + suffix, rubberBootsMaxTemp);
    editor.putFloat("bootsMaxTemp" + suffix, bootsMaxTemp);
    editor.putFloat("shoesMaxTemp" + suffix, shoesMaxTemp);
    editor.putFloat("thinShoesMaxTemp" + suffix, thinShoesMaxTemp);
    editor.putFloat("wintercapMaxTemp" + suffix, wintercapMaxTemp);
    editor.putFloat("capMaxTemp" + suffix, capMaxTemp);
    editor.putFloat("scarfMaxTemp" + suffix, scarfMaxTemp);
    editor.putFloat("winterglovesMaxTemp" + suffix, winterglovesMaxTemp);
    editor.putFloat("glovesMaxTemp" + suffix, glovesMaxTemp);
    editor.putFloat("glovesthinMaxTemp" + suffix, glovesThinMaxTemp);
    editor.putInt("sunCreamLowMinUVIndex" + suffix, sunCreamLowMinUVIndex);
    editor.putInt("sunCreamMediumMinUVIndex" + suffix, sunCreamMediumMinUVIndex);
    editor.putInt("sunCreamHighMinUVIndex" + suffix, sunCreamHighMinUVIndex);
    editor.putInt("sunglassesMinUVIndex" + suffix, sunglassesMinUVIndex);
    editor.putBoolean("optimizeShortLong" + suffix, optimizeShortLong);
  }

  /**
   * The int offset is widened to float, so 7.6 with offset 3 gives 10.6.
   */
  public float offsetValue(float value, int offset) {
    return value + offset;
  }

  /**
   * Math.max clamps the shifted value from below: value 3, delta -3, minimum 1 gives max(0, 1) =
   * 1.
   */
  int adjustUvIndex(int value, int delta, int minimum) {
    return Math.max(value + delta, minimum);
  }

  /**
   * Values follow the activity name without labels, in the same order as save, and the leading
   * comma lets WeatherSettings.toString append this text directly.
   */
  public String toString() {
    return ", weatherActivity=" + activityName
        + "," + raincoatRainMinIntensity
        + "," + umbrellaRainMinIntensity
        + "," + raincoatWindMinSpeed
        + "," + raincoatWindMinGust
        + "," + winterJacketMaxTemp
        + "," + jacketMaxTemp
        + "," + thinJacketMaxTemp
        + "," + sweaterMaxTemp
        + "," + winterPantsMaxTemp
        + "," + pantsMaxTemp
        + "," + rubberBootsWarmth
        + "," + snowbootsSnowMinIntensity
        + "," + rubberBootsMaxTemp
        + "," + bootsMaxTemp
        + "," + shoesMaxTemp
        + "," + thinShoesMaxTemp
        + "," + wintercapMaxTemp
        + "," + capMaxTemp
        + "," + scarfMaxTemp
        + "," + winterglovesMaxTemp
        + "," + glovesMaxTemp
        + "," + glovesThinMaxTemp
        + "," + sunCreamLowMinUVIndex
        + "," + sunCreamMediumMinUVIndex
        + "," + sunCreamHighMinUVIndex
        + "," + sunglassesMinUVIndex
        + "," + optimizeShortLong
        ;
  }
}
