/*
 * Gives every fall-asleep settings screen the same round trip for its FallSettingsFragment's
 * holder. restoreSettings fills the holder from the saved-state bundle after a recreation, or else
 * from the launching intent, and then attaches the fragment. onSaveInstanceState writes the holder
 * to the bundle, and onBackPressed writes it into the launching intent and returns it as
 * RESULT_OK. The other two methods cast settingsFragment, so they need the fragment passed to
 * restoreSettings to be the attached one.
 */
package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

public class FallSettingsBaseActivity extends SettingsHostActivity
{
    public void restoreSettings(FallSettingsFragment fragment, Bundle savedInstanceState)
    {
        // A non-null bundle means the activity is being recreated, so its state is newer than the
        // intent the screen was first launched with.
        if (savedInstanceState != null)
        {
            fragment.settings.restoreFromBundle(savedInstanceState);
        }
        else
        {
            fragment.settings.loadFromIntent(getIntent());
        }

        attachFragment(fragment, savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = getIntent();

        ((FallSettingsFragment)settingsFragment).settings.saveToIntent(intent);

        // The same launching intent goes back to the caller, now holding the edited holder, so
        // FallSettingsFragment.onActivityResult can read it.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        ((FallSettingsFragment)settingsFragment).settings.saveToBundle(outState);

        super.onSaveInstanceState(outState);
    }

}
