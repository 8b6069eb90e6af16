package app.prefs;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.settings.SettingsHelper;

import java.io.Serializable;

public class ThemeSettings implements Serializable {
    public String background = "sunrise";
    public boolean whiteIcons = false;
    public boolean clockWhiteBack = false;

    /**
     * Colours are ARGB; the leading 0xFF makes each one fully opaque.
     */
    public int showStartColor = 0xFFFFDD00;
    public int showEndColor = 0xFFE8C900;

    public int showTextColor = 0xFFFF5050;
    public int secondTextColor = 0xFF707070;

    public float infoAlpha = 0.5f;
    public float offAlpha = 0.5f;

    public ThemeSettings() {
        // On the alternate store both alpha defaults are higher; load keeps them whenever no value
        // has been stored.
        if(SettingsHelper.isAlternateStore()){
            offAlpha = 1.0f;
            infoAlpha = 0.8f;
        }
    }

    /**
     * Each current field is the fallback, so a missing key keeps the constructor default. Key
     * names must match those in save.
     */
    public void load(SharedPreferences prefs){
        infoAlpha = prefs.getFloat("infoAlpha", infoAlpha);
        offAlpha = prefs.getFloat("offAlpha", offAlpha);

        background = prefs.getString("themeBackground", background);
        whiteIcons = prefs.getBoolean("themeWhiteIcons", whiteIcons);
        clockWhiteBack = prefs.getBoolean("themeClockWhiteBack", clockWhiteBack);

        showStartColor = prefs.getInt("themeShowStartColor", showStartColor);
        showEndColor = prefs.getInt("themeShowEndColor", showEndColor);
        showTextColor = prefs.getInt("themeShowTextColor", showTextColor);
        secondTextColor = prefs.getInt("themeSecondTextColor", secondTextColor);
    }

    public void save(SharedPreferences.Editor editor){
        editor.putFloat("infoAlpha", infoAlpha);
        editor.putFloat("offAlpha", offAlpha);

        editor.putString("themeBackground", background);
        editor.putBoolean("themeWhiteIcons", whiteIcons);
        editor.putBoolean("themeClockWhiteBack", clockWhiteBack);

        editor.putInt("themeShowStartColor", showStartColor);
        editor.putInt("themeShowEndColor", showEndColor);
        editor.putInt("themeShowTextColor", showTextColor);
        editor.putInt("themeSecondTextColor", secondTextColor);
    }

    public void applyBackground(View view){
        // The view's background must already be a GradientDrawable, or the cast throws.
        GradientDrawable drawable = (GradientDrawable)view.getBackground();
        drawable.setColors(new int[]{showStartColor, showEndColor });
        view.setBackground(drawable);
    }

    public boolean isSunrise(){
        return "sunrise".equals(background);
    }

    @Override
    public String toString() {
        // The output begins with ", " and covers only the alphas and the background.
        return "" +
                ", infoAlpha=" + infoAlpha +
                ", offAlpha=" + offAlpha +
                ", themeBackground=" + background;
    }
}
