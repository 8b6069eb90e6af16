/*
 * Base fragment for countdown settings screens; it holds the CountdownResult being edited and
 * opens sub-screens by packing the settings state and that result into an intent. When a
 * sub-screen returns RESULT_OK, the result is reloaded from the returned intent, the preview is
 * rebuilt and the state is persisted. refreshState saves the countdown to the app preferences
 * under the result's key. It then broadcasts a countdown-update action, carrying the widget id, to
 * the target activity class when one is set.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;

import app.countdown.CountdownResult;
import app.settings.SettingsHelper;
import logging.AppLog;
import app.prefs.SettingsFragment;
import app.prefs.SettingsState;

public class CountdownBaseFragment extends SettingsFragment
{
    /**
     * The hosting activity fills this object in place through restoreFromBundle or loadFromIntent,
     * and onActivityResult reloads it the same way; the field is not reassigned in this code.
     */
    CountdownResult settings = new CountdownResult();
    View previewView;

    public static void startSettingsActivity(Activity callingActivity, SettingsState settingsState, CountdownResult countdownResult, int requestCode, Class<?> targetActivity)
    {
        Intent intent = new Intent(callingActivity, targetActivity);
        settingsState.saveToIntent(intent);
        countdownResult.saveToIntent(intent);
        callingActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Differs from startSettingsActivity only in the caller: the result is delivered to this
     * fragment's onActivityResult instead of an activity's.
     */
    public static void startSettingsFragment(PreferenceFragment callingFragment, SettingsState settingsState, CountdownResult countdownResult, int requestCode, Class<?> targetActivity)
    {
        Intent intent = new Intent(callingFragment.getActivity(), targetActivity);
        settingsState.saveToIntent(intent);
        countdownResult.saveToIntent(intent);
        callingFragment.startActivityForResult(intent, requestCode);
    }

    @Override
    public void refreshState()
    {
        // save values to the shared preferences
        SharedPreferences prefs = SettingsHelper.getAppPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // save countdown settings to the preferences
        settings.countdown.saveToPreferences(editor, this.settings.key);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a reader of these preferences after the broadcast already sees the new values.
        editor.apply();

        // tell the target about the changed countdown
        Class targetActivity = settings.getTargetActivity();
        // With no target class the countdown is only saved and no update is sent.
        if(targetActivity != null)
        {
            Intent intent = new Intent(context, targetActivity);
            intent.setAction("com.gallatra.weatherproof.ACTION.COUNTDOWN_UPDATE");
            intent.putExtra("appWidgetId", settings.widgetId);
            context.sendBroadcast(intent);
        }
    }

    public void updateStyle()
    {
        try
        {
            Context context = this.context.getApplicationContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // A null root means the inflated layout's own layout params are ignored; the view is
            // kept in previewView and not attached to anything here.
            previewView = inflater.inflate(SettingsHelper.getLayoutId(context, settings.countdown.style), null);
        }
        catch(Exception ex)
        {
            // Any failure is only logged with as much of the settings as exists, and previewView
            // keeps whatever it held before.
            if(settings != null)
            {
                if(settings.countdown != null)
                    AppLog.logger.log("error", "updateStyle: countdownStyle " + settings.countdown.style);
                else
                    AppLog.logger.log("error", "updateStyle: countdownSettings null");
            }
            else
            {
                AppLog.logger.log("error", "updateStyle: baseCountdownData null");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Codes 900 and 901 are left to the base class; for example, a screen opened by openScreen
        // returns with code 1 and RESULT_OK, so its settings replace the ones held here and are
        // saved and broadcast.
        if(requestCode != 901 && requestCode != 900 && resultCode == Activity.RESULT_OK)
        {
            // sub activity gone, get all settings
            settings.loadFromIntent(data, context);
            updateStyle();
            refreshState();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A choice screen's pick: the choice is in settings, so the screen returns the settings to its
     * caller and closes.
     */
    public boolean selectValue(String value)
    {
        return finishWithResult(value);
    }

    /**
     * Updates the screen's summaries from settings; screens with nothing to show override it.
     */
    public void refreshPreferences()
    {
    }

    void openScreen(Class<?> nextFragment)
    {
        // Request code 1 falls outside the 900/901 codes skipped in onActivityResult, so a
        // RESULT_OK return reloads these settings.
        startSettingsFragment(this, settingsState, settings, 1, nextFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
