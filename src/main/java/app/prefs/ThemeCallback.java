package app.prefs;

/**
 * Receives a ThemeSettings value once the caller has one.
 */
public interface ThemeCallback {
    void onTheme(ThemeSettings themeSettings);
}
