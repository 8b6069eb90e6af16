/*
 * Keeps the fragment's AlarmSettingsHolder alive for the whole life of the screen. attachFragment
 * fills it from saved state or from the launching intent. onSaveInstanceState stores it under
 * HOLDER_KEY, and onBackPressed writes it into the launching intent. All three go through the
 * holder's intent methods, with the saved copy kept as intent extras.
 */
package base;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.AlarmSettingsFragment;
import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

/**
 * Host of the per-alarm settings screens. Next to the settings state it carries the alarm holder
 * of its fragment: read from the launching intent, or from the saved bundle after recreation, and
 * written into the result when the user goes back.
 */
public class BaseSettingsActivity extends SettingsHostActivity {

    static final String HOLDER_KEY = "alarmSettingsHolder";

    /**
     * This stays null until attachFragment runs, and then back and save skip the holder.
     */
    AlarmSettingsFragment alarmFragment;

    /**
     * Loads the fragment's holder before the fragment is shown, so the caller can read it right
     * after this returns.
     */
    public void attachFragment(AlarmSettingsFragment fragment, Bundle savedInstanceState) {
        alarmFragment = fragment;
        // The saved bundle is absent on first launch, so the launching intent supplies the holder
        // then.
        Bundle savedHolder = savedInstanceState != null ? savedInstanceState.getBundle(HOLDER_KEY) : null;
        if (savedHolder != null) {
            // Wrapping the bundle in an intent lets the same loadFromIntent read it.
            Intent restored = new Intent();
            restored.putExtras(savedHolder);
            // Saved state wins over the launching intent, so edits survive recreation instead of
            // falling back to the launch values.
            fragment.settings.loadFromIntent(restored);
        } else {
            fragment.settings.loadFromIntent(getIntent());
        }
        // super runs only after the holder is filled, so the fragment sees the loaded values.
        super.attachFragment(fragment, savedInstanceState);
    }

    /**
     * The holder goes into the launching intent, which the host then returns with RESULT_OK.
     * closeActivity() leaves without it.
     */
    @Override
    public void onBackPressed() {
        if (alarmFragment != null) {
            // This writes into the activity's own launching intent, replacing the extras it was
            // started with.
            alarmFragment.settings.saveToIntent(getIntent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (alarmFragment != null) {
            Intent holderIntent = new Intent();
            alarmFragment.settings.saveToIntent(holderIntent);
            // The extras are never null here, because saveToIntent has just put every key.
            outState.putBundle(HOLDER_KEY, holderIntent.getExtras());
        }
        super.onSaveInstanceState(outState);
    }
}
