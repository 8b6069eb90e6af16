/*
 * Hosts a countdown settings fragment and moves its CountdownResult between the launching intent,
 * saved state and the returned result. setupFragment attaches the fragment and fills its settings
 * from the saved bundle on recreation, or from the launch intent otherwise, and then rebuilds the
 * preview. On back, the settings are written into the launch intent and returned as RESULT_OK.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.SettingsStuff.SettingsHostActivity;

public class CountdownBaseActivity extends SettingsHostActivity
{
    CountdownBaseFragment fragment;

    public void setupFragment(CountdownBaseFragment fragment, Bundle savedInstanceState)
    {
        this.fragment = fragment;
        attachFragment(fragment, savedInstanceState);

        if(savedInstanceState != null)
        {
            // settings from saved instance
            fragment.settings.restoreFromBundle(savedInstanceState);
        }
        else
        {
            // get settings from the initial intent
            Intent intent = getIntent();
            fragment.settings.loadFromIntent(intent, this);
        }

        this.fragment.updateStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // setupFragment must already have run, because fragment stays null until then and both
        // this method and onBackPressed dereference it.
        fragment.settings.saveToBundle(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed()
    {
        // put changes back to the calling activity
        Intent intent = getIntent();
        fragment.settings.saveToIntent(intent);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }
}
