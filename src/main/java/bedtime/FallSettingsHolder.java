/*
 * Carries one AlarmConfig between the fall settings screens, reading and writing it under the
 * single key "fallSettings" in intents and in saved instance bundles.
 */
package bedtime;

import android.content.Intent;
import android.os.Bundle;

import alarm.AlarmConfig;

/**
 * The sleep timer or power nap settings edited by the fall settings screens. It travels between
 * the screens in the launching and result intents.
 */
public class FallSettingsHolder {
    public AlarmConfig config;

    /**
     * An intent without the settings keeps the current ones.
     */
    public void loadFromIntent(Intent intent) {
        if (intent != null && intent.hasExtra("fallSettings"))
            config = (AlarmConfig) intent.getSerializableExtra("fallSettings");
    }

    public void saveToIntent(Intent intent) {
        // Writes the same key that loadFromIntent reads, so the receiving screen finds the
        // settings there.
        intent.putExtra("fallSettings", config);
    }

    public void restoreFromBundle(Bundle state) {
        // Unlike loadFromIntent, a bundle without the key sets config to null.
        config = (AlarmConfig) state.getSerializable("fallSettings");
    }

    public void saveToBundle(Bundle outState) {
        outState.putSerializable("fallSettings", config);
    }
}
