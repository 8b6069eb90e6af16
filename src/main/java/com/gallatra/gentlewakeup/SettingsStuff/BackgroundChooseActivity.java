/*
 * Presents the selectable background themes as preferences and stores the one the user confirms.
 * onCreate inflates the preference screen, then runs one builder per theme through buildTheme,
 * which hands each builder a fresh ThemeSettings with shared defaults. Each builder sets its key,
 * colors and alphas, finds its preference, stamps a tinted badge onto the preference icon and
 * attaches a click handler. Every click ends in onThemeSelected, which either shows the download
 * dialog or asks for confirmation. Only a confirmed choice is written to
 * settingsState.appSettings.tutorialSettings, after which the activity finishes.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.Preference;

import com.gallatra.weatherproof.R;

import app.util.Action;

import util.BadgeDrawable;
import app.settings.SettingsHelper;

import app.prefs.SettingsFragment;
import app.prefs.ThemeCallback;
import app.prefs.ThemeSettings;

public class BackgroundChooseActivity extends SettingsHostActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeChooserFragment themeFragment = new ThemeChooserFragment();
        attachFragment(themeFragment, savedInstanceState);
    }

    /**
     * Back leaves through the host's closeActivity instead of the platform default; nothing is
     * stored on this path, since only commitTheme writes a theme.
     */
    @Override public void onBackPressed() {
        super.closeActivity();
    }


    public static class ThemeChooserFragment extends SettingsFragment {

        /**
         * Left empty: none of the preferences on this screen show values from settingsState, so
         * there is nothing to redraw.
         */
        @Override public void refreshState() {}

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated first: every builder below looks up its preference by key,
            // and a key missing from the screen would reach tintPreferenceIcon as null.
            addPreferencesFromResource(R.xml.pref_choose_background);

            // Each builder gets its own ThemeSettings, so a field set by one theme never carries
            // into the next. The call order only decides the order of binding; the on-screen order
            // comes from the XML.
            buildTheme(this::bindSunrisePref);
            buildTheme(this::bindSunriseContrastPref);
            buildTheme(this::applyBlueTheme);
            buildTheme(this::applyRiverTheme);
            buildTheme(this::applyOceanTheme);
            buildTheme(this::applyChristmasTheme);
            buildTheme(this::applyChristmas2Theme);
            buildTheme(this::applyEasterTheme);
            buildTheme(this::applyRamadanTheme);
            buildTheme(this::applyMountainLakeTheme);
            buildTheme(this::applyAuroraTheme);
            buildTheme(this::applyStarsTheme);
            buildTheme(this::applySeaTreeTheme);
            buildTheme(this::applyPalmBeachTheme);
            buildTheme(this::applyDesertTheme);
            buildTheme(this::applyMeadowTheme);
            buildTheme(this::applyHillsTheme);
            buildTheme(this::applyForestTheme);
            buildTheme(this::applyAutumnTheme);

            SettingsHelper.updatePremiumTitle(this, context, settingsState);
            refreshState();
        }

        // Creates theme settings with default values and lets the callback fill in the rest.
        void buildTheme(ThemeCallback callback) {
            ThemeSettings theme = new ThemeSettings();
            // These are the defaults every theme starts from: light text, not custom, and full
            // (1.0) info and off alpha. commitTheme stores the whole object, so a theme that
            // leaves the alphas alone sets both to 1.0, which the general settings screen shows as
            // "100 %".
            theme.lightText = true;
            theme.custom = false;
            theme.infoAlpha = 1f;
            theme.offAlpha = 1f;
            if (callback != null) callback.onTheme(theme);
        }

        /**
         * Sunrise uses dark text and halves both alphas, so choosing it stores 0.5 for info and
         * off alpha. It is bound through bindThemePreference, which does not add the premium
         * binding used by setupThemePreference.
         */
        private void bindSunrisePref(ThemeSettings theme) {
            theme.key = "sunrise";

            theme.lightText = false;
            theme.infoAlpha = 0.5f;
            theme.offAlpha = 0.5f;
            bindThemePreference(context, "sunrise", theme, pref -> onSunriseClick(theme, pref));
        }

        private boolean onSunriseClick(ThemeSettings theme, Preference pref) {
            return onThemeSelected(theme);
        }

        private void bindSunriseContrastPref(ThemeSettings theme) {
            // This uses the same key "sunrise" as the plain sunrise theme but is bound to the
            // "sunriseContrast" preference. It keeps the default full alphas, so once committed
            // the two entries differ only in info and off alpha.
            theme.key = "sunrise";

            theme.lightText = false;
            bindThemePreference(context, "sunriseContrast", theme, pref -> onSunriseContrastClick(theme, pref));
        }
        private boolean onSunriseContrastClick(ThemeSettings theme, Preference pref) {
            return onThemeSelected(theme);
        }

        private void applyBlueTheme(ThemeSettings theme) {
            theme.key = "theme_blue";
            theme.primaryColor = 0xFF93DBFF;
            // The secondary color is derived from the primary. 0xFF93DBFF has HSV value 1.0
            // because its blue channel is 0xFF; darkenColor lowers the value to 0.9, which scales
            // every channel by 0.9 and leaves hue and saturation unchanged.
            theme.secondaryColor = darkenColor(theme.primaryColor, 0.10f);
            theme.textColor = 0xFF009300;

            bindThemePreference(context, theme.key, theme, pref -> onBlueThemeClick(theme, pref));
        }
        private boolean onBlueThemeClick(ThemeSettings theme, Preference pref) {
            return onThemeSelected(theme);
        }

        private void applyRiverTheme(ThemeSettings theme) {
            theme.key = "theme_river";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF00A7D3;
            theme.secondaryColor = 0xFFD3AA00;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyOceanTheme(ThemeSettings theme) {
            theme.key = "theme_ocean";
            theme.primaryColor = 0xFF0086D3;
            theme.secondaryColor = 0xFF008ED3;
            theme.textColor = 0xFFDEE548;
            theme.secondaryTextColor = 0xFFA0A0A0;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyChristmasTheme(ThemeSettings theme) {
            theme.key = "theme_christmas";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFFBC7450;
            theme.secondaryColor = 0xFF43833B;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyChristmas2Theme(ThemeSettings theme) {
            theme.key = "theme_christmas2";
            theme.lightText = false;

            theme.primaryColor = 0xFF2B5994;
            theme.secondaryColor = 0xFFC4CEDB;
            theme.textColor = 0xFF5F1F1F;
            theme.secondaryTextColor = 0xFF707070;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyEasterTheme(ThemeSettings theme) {
            theme.key = "theme_easter";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF74AF21;
            theme.secondaryColor = 0xFF95AF24;
            theme.secondaryTextColor = 0xFFD0D0D0;

            setupThemePreference(theme, findPreference(theme.key));
        }

        /**
         * Apart from sunrise, this is the only theme that lowers an alpha: info alpha becomes 0.8
         * and off alpha stays 1.0. As in the blue theme, its secondary color is the primary
         * darkened by 0.10 in HSV value.
         */
        private void applyRamadanTheme(ThemeSettings theme) {
            theme.key = "theme_ramadan";
            theme.infoAlpha = 0.8f;

            theme.primaryColor = 0xFFA8E4FF;
            theme.secondaryColor = darkenColor(theme.primaryColor, 0.10f);
            theme.textColor = 0xFF009300;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyMountainLakeTheme(ThemeSettings theme) {
            theme.key = "theme_mountain_lake";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF0085A9;
            theme.secondaryColor = 0xFF318631;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyAuroraTheme(ThemeSettings theme) {
            theme.key = "theme_aurora";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF086CBC;
            theme.secondaryColor = 0xFF0ABC74;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyStarsTheme(ThemeSettings theme) {
            theme.key = "theme_stars";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF1F3E7E;
            theme.secondaryColor = 0xFF335E88;
            theme.secondaryTextColor = 0xFFD0D0D0;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applySeaTreeTheme(ThemeSettings theme) {
            theme.key = "theme_sea_tree";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF654C86;
            theme.secondaryColor = 0xFFF7CBB4;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyPalmBeachTheme(ThemeSettings theme) {
            theme.key = "theme_palm_beach";
            // This sets textColor but not secondaryTextColor, which keeps whatever a new
            // ThemeSettings holds. The preference is looked up with a literal equal to theme.key.
            theme.textColor = 0xFF864B31;

            theme.primaryColor = 0xFF46A6CC;
            theme.secondaryColor = 0xFFD9C483;

            setupThemePreference(theme, findPreference("theme_palm_beach"));
        }

        private void applyDesertTheme(ThemeSettings theme) {
            theme.key = "theme_desert";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF4CA6E5;
            theme.secondaryColor = 0xFFF3C178;
            theme.textColor = 0xFF4D2C43;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyMeadowTheme(ThemeSettings theme) {
            theme.key = "theme_meadow";
            theme.lightText = false;

            theme.primaryColor = 0xFFFFFF8E;
            theme.secondaryColor = 0xFF648931;
            theme.textColor = 0xFF120A34;
            theme.secondaryTextColor = 0xFF434343;

            setupThemePreference(theme, findPreference("theme_meadow"));
        }

        private void applyHillsTheme(ThemeSettings theme) {
            theme.key = "theme_hills";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF737492;
            theme.secondaryColor = 0xFF6AB45F;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyForestTheme(ThemeSettings theme) {
            theme.key = "theme_forest";
            applyDefaultAccents(theme);

            theme.primaryColor = 0xFF8EB13B;
            theme.secondaryColor = 0xFFB2813B;
            theme.secondaryTextColor = 0xFFD0D0D0;

            setupThemePreference(theme, findPreference(theme.key));
        }

        private void applyAutumnTheme(ThemeSettings theme) {
            theme.key = "theme_autumn";
            applyDefaultAccents(theme);
            // lightText is cleared after applyDefaultAccents. That helper touches only the two
            // text colors, so the order of these two lines has no effect.
            theme.lightText = false;

            theme.primaryColor = 0xFFDE3B1C;
            theme.secondaryColor = 0xFFDE791F;
            theme.secondaryTextColor = 0xFFD0D0D0;

            setupThemePreference(theme, findPreference(theme.key));
        }

        /**
         * Used by the sunrise pair and the blue theme. It tints the icon and attaches the click
         * listener through SettingsHelper, without the bindPreferenceWithSuffix step of
         * setupThemePreference. The pref argument is a key, and it must exist in the inflated XML.
         */
        private void bindThemePreference(Context context, String pref, ThemeSettings theme,
                                         Preference.OnPreferenceClickListener listener) {
            Preference pref__ = findPreference(pref);
            tintPreferenceIcon(theme, pref__);
            SettingsHelper.setClickListener(context, pref__, listener);

        }

        /**
         * These are the shared text colors. Builders that call this first and then set textColor
         * or secondaryTextColor (Easter, Stars, Desert, Forest, Autumn) override the default for
         * their own theme.
         */
        private void applyDefaultAccents(ThemeSettings theme) {
            theme.textColor = 0xFFFAFAFA;
            theme.secondaryTextColor = 0xFFA0A0A0;
        }

        /**
         * Works in HSV: colorToHSV fills hue, saturation and value (0 to 1), only the value is
         * reduced, and HSVToColor rebuilds an opaque color, so the input alpha is not carried
         * over. Math.max stops a negative delta from lightening the color.
         */
        private int darkenColor(int color, float delta) {
            float[] components = new float[3];
            Color.colorToHSV(color, components);
            components[2] = components[2] - Math.max(delta, 0);
            return Color.HSVToColor(components);
        }

        void setupThemePreference(ThemeSettings theme, Preference pref) {
            // Binds the preference through SettingsHelper with a suffix flag taken from
            // hasSunriseIcon and routes its clicks to onThemeSelected. The icon is tinted
            // afterwards, so the badge is layered over whatever icon the preference holds after
            // binding.
            SettingsHelper.bindPreferenceWithSuffix(pref, SettingsHelper.hasSunriseIcon(context, theme),
                    context, activity, settingsState, 901, null,
                    (prefX) -> onThemeClick(theme, prefX));
            tintPreferenceIcon(theme, pref);
        }


        private boolean onThemeClick(ThemeSettings theme, Preference pref) {
            return onThemeSelected(theme);
        }

        public boolean onThemeSelected(ThemeSettings theme) {
            // When hasSunriseIcon holds for the theme, only the download dialog is shown and
            // nothing is stored. Otherwise the confirm dialog defers commitTheme until the user
            // taps yes. Both paths return false, because the theme is applied later in the dialog
            // callback and not by the click itself.
            if (SettingsHelper.hasSunriseIcon(context, theme)) {
                SettingsHelper.showDownloadDialog(context);
                return false;
            } else {
                showConfirmDialog(() -> commitTheme(theme));
            }
            return false;
        }


        private void tintPreferenceIcon(ThemeSettings theme, Preference pref) {
            Drawable drawable = pref.getIcon();
            // A preference without an icon is left unchanged.
            if (drawable == null) return;

            // The badge bitmap is tinted with the theme's textColor and then drawn over the
            // existing icon as a second layer.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.two);
            bitmap = SettingsHelper.tintBitmap(theme.textColor, bitmap);

            Drawable topDrawable = new BadgeDrawable(bitmap);
            Drawable bottomDrawable = drawable;
            Drawable[] layers = new Drawable[] {bottomDrawable, topDrawable};
            LayerDrawable layerDrawableButton = new LayerDrawable(layers);
            layerDrawableButton.setLayerInset(0, 0, 0, 0, 0);
            // The insets are left, top, right and bottom, and they anchor the badge to the
            // bottom-left corner at its own size. For example, a 96x96 icon with a 32x32 badge
            // gets top 64 and right 64, so the badge covers x 0–32 and y 64–96.
            layerDrawableButton.setLayerInset(1, 0, bottomDrawable.getIntrinsicHeight() - topDrawable.getIntrinsicHeight(),
                    bottomDrawable.getIntrinsicWidth() - topDrawable.getIntrinsicWidth(), 0);

            drawable = layerDrawableButton;
            pref.setIcon(drawable);
        }

        void showConfirmDialog(Action action) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
            dlgAlert.setMessage(R.string.set_new_theme);
            // Cancel and dismissing the dialog both do nothing. Only the positive button runs the
            // action, so each dialog commits at most once.
            dlgAlert.setCancelable(true);
            dlgAlert.setPositiveButton(R.string.yes,                new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                    action.run();
                }
            });
            dlgAlert.setNegativeButton(R.string.cancel,                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int sumthin) {
                }
            });
            dlgAlert.create().show();
        }


        private void commitTheme(ThemeSettings theme) {
            // Replaces the whole tutorialSettings object with this theme, including its alphas,
            // then closes the screen with an empty result string. The general settings screen
            // reads infoAlpha and offAlpha from this same object.
            settingsState.appSettings.tutorialSettings = theme;
            finishWithResult("");
        }

    }
}
