/*
 * Holds a serializable set of theme values, persists them in SharedPreferences under keys that
 * differ from the field names, and paints a view's gradient background from the two colours. The
 * constructor picks alpha defaults per store, and load falls back to the current field values for
 * absent keys, so loading after construction keeps those defaults.
 */
package app.prefs;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import app.settings.SettingsHelper;

import java.io.Serializable;

public class ThemeSettings implements Serializable {
    /**
     * Stored under "themeBackground"; hasImage is true only while it equals "sunrise", the
     * default.
     */
    public String key = "sunrise";
    public boolean lightText = false;
    public boolean roundedBackground = false;
    public boolean custom = false;

    public int primaryColor = 0xFFFFDD00;
    public int secondaryColor = 0xFFE8C900;

    public int textColor = 0xFFFF5050;
    public int secondaryTextColor = 0xFF707070;

    public float infoAlpha = 0.5f;
    public float offAlpha = 0.5f;
    public float controlsAlpha = 1f;

    public ThemeSettings() {
        // For the alternate store, offAlpha 0.5 becomes 1.0 and infoAlpha 0.5 becomes 0.8 before
        // load can override them.
        if(SettingsHelper.isAlternateStore()){
            offAlpha = 1.0f;
            infoAlpha = 0.8f;
        }
    }

    public void load(SharedPreferences prefs){
        infoAlpha = prefs.getFloat("infoAlpha", infoAlpha);
        offAlpha = prefs.getFloat("offAlpha", offAlpha);

        key = prefs.getString("themeBackground", key);
        lightText = prefs.getBoolean("themeWhiteIcons", lightText);
        roundedBackground = prefs.getBoolean("themeClockWhiteBack", roundedBackground);
        custom = prefs.getBoolean("themeCustom", custom);
        controlsAlpha = prefs.getFloat("themeControlsAlpha", controlsAlpha);

        primaryColor = prefs.getInt("themeShowStartColor", primaryColor);
        secondaryColor = prefs.getInt("themeShowEndColor", secondaryColor);
        textColor = prefs.getInt("themeShowTextColor", textColor);
        secondaryTextColor = prefs.getInt("themeSecondTextColor", secondaryTextColor);
    }

    /**
     * Only fills the editor; the caller must apply or commit it.
     */
    public void save(SharedPreferences.Editor editor){
        editor.putFloat("infoAlpha", infoAlpha);
        editor.putFloat("offAlpha", offAlpha);

        editor.putString("themeBackground", key);
        editor.putBoolean("themeWhiteIcons", lightText);
        editor.putBoolean("themeClockWhiteBack", roundedBackground);
        editor.putBoolean("themeCustom", custom);
        editor.putFloat("themeControlsAlpha", controlsAlpha);

        editor.putInt("themeShowStartColor", primaryColor);
        editor.putInt("themeShowEndColor", secondaryColor);
        editor.putInt("themeShowTextColor", textColor);
        editor.putInt("themeSecondTextColor", secondaryTextColor);
    }

    public void applyTheme(View view){
        // The view's background must already be a GradientDrawable, or the cast throws; the
        // gradient runs from primaryColor to secondaryColor.
        GradientDrawable drawable = (GradientDrawable)view.getBackground();
        drawable.setColors(new int[]{primaryColor, secondaryColor });
        view.setBackground(drawable);
    }

    /**
     * True for the sunrise background, the hourly photo set; the other themes tint their icons with
     * textColor.
     */
    public boolean hasImage(){
        return "sunrise".equals(key);
    }

    @Override
    public String toString() {
        // With the defaults the result is ", infoAlpha=0.5, offAlpha=0.5,
        // themeBackground=sunrise", including the leading comma.
        return "" +
                ", infoAlpha=" + infoAlpha +
                ", offAlpha=" + offAlpha +
                ", themeBackground=" + key;
    }
}
