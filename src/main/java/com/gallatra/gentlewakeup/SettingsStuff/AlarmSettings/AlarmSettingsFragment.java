/*
 * Base for the alarm settings screens. It owns one AlarmSettingsHolder, copies it together with
 * the SettingsState into the intent for a child settings activity, and reloads it from that
 * activity's result. applySettings first redraws the screen through refreshState. If the holder's
 * index is not negative, it then hands the change to SettingsHelper with two callbacks, one to
 * reload and one to save. Saving may switch the alarm on before the holder is written back.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import app.settings.SettingsHelper;

import app.prefs.SettingsFragment;
import app.prefs.SettingsState;

import base.AlarmSettingsHolder;

public abstract class AlarmSettingsFragment extends SettingsFragment {

    public AlarmSettingsHolder settings;

    public AlarmSettingsFragment()
    {
        settings = new AlarmSettingsHolder();
    }


    void launchActivity(Class<?> cls)
    {
        AlarmSettingsFragment.startSettingsActivity(this, settingsState, settings, 1, cls);
    }



    public void applyChanges()
    {
        applySettings(true);
    }



    private void saveSettings(boolean alarmChanged, boolean updateTime)
    {
        // The alarm is switched on only when the caller reported a change and the helper's
        // callback passes false. When the callback passes true, alarmActive keeps whatever value
        // it had.
        if ((!updateTime) && (alarmChanged))
        {
            settings.alarm.alarmActive = true;
        }
        SettingsHelper.updateAlarmSettings(context, settingsState, settings);

    }



    public void applySettings(boolean alarmChanged)
    {
        refreshState();
        // With a negative index the screen is only redrawn and nothing is handed to
        // SettingsHelper.
        if (settings.index >= 0)
        {
            SettingsHelper.applyAlarmSettings(context, settingsState.alarmManagement, settingsState.appSettings, this, activity, ()-> reloadSettings(), (k)-> saveSettings(alarmChanged, k));
        }
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            // Results for request codes 900 and 901 skip reloading the holder, but the base class
            // still receives them. The time-shift and vibration screens both bind preferences with
            // 901.
            if (requestCode != 901 && requestCode != 900)
            {
                settings.loadFromIntent(data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }





    /**
     * The child reads both objects back from this intent, and its result returns through
     * onActivityResult.
     */
    public static void startSettingsActivity(PreferenceFragment fragment, SettingsState baseSettings, AlarmSettingsHolder settings, int requestCode, Class<?> activityClass) {
        Intent intent = new Intent(fragment.getActivity(), activityClass);
        baseSettings.saveToIntent(intent);
        settings.saveToIntent(intent);
        fragment.startActivityForResult(intent, requestCode);
    }




}
