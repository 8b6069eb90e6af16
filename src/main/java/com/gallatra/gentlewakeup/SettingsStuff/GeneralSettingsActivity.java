/*
 * Shows and edits the general app settings: clock display, dimming alphas, flashlight camera,
 * notifications, brightness and volume use, ads, the battery threshold and the alarm-off and
 * snooze methods. The activity attaches a GeneralSettingsFragment and gives it a
 * BrightnessController whose state is saved into, and restored from, the activity bundle. The
 * fragment's onCreate inflates the preferences, seeds each one from settingsState.appSettings,
 * locks some on Play builds and wires handlers. Each handler writes its new value back into
 * appSettings and calls reloadSettings, while refreshState rebuilds the summaries from
 * appSettings. The slider dialogs preview values live, and the off-alpha preview can also drive
 * the system brightness through the controller.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.SeekBar;

import com.gallatra.weatherproof.R;

import app.settings.AdManager;
import app.settings.FloatCallback;
import app.settings.SettingsHelper;

import app.prefs.AppSettings;
import app.prefs.SettingsFragment;

import app.system.BrightnessController;

import java.util.ArrayList;
import java.util.HashSet;

import com.gallatra.gentlewakeup.Tools.SliderPreference;

import slider.SliderChangeListener;

import camera.CameraInfo;
import camera.AlarmList;

public class GeneralSettingsActivity extends SettingsHostActivity {
    /**
     * Kept so that onSaveInstanceState can reach the controller stored on the fragment.
     */
    GeneralSettingsFragment fragment;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new GeneralSettingsFragment();
        attachFragment(fragment, savedInstanceState);
        // Assigned after attachFragment. The fragment reads brightness only inside slider
        // callbacks, so it must be set before the user opens the off-alpha dialog.
        // onSaveInstanceState fills the same bundle that is passed in here, which lets the
        // controller get its state back after the activity is recreated.
        fragment.brightness = new BrightnessController(this.getContentResolver(), this, savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragment.brightness.saveState(outState);
    }

    public static class GeneralSettingsFragment extends SettingsFragment {

        /**
         * Supplied by the host activity and not created here. Only the off-alpha slider listener
         * uses it, to preview and then restore the system brightness.
         */
        public BrightnessController brightness;


        @Override
        public void refreshState() {
            // Summaries are whole percentages in the default locale: an alpha of 0.75 becomes "75
            // %" and 0.333 becomes "33 %".
            infoAlphaPref.setSummary(String.format("%.0f %%", settingsState.appSettings.tutorialSettings.infoAlpha * 100.0F));
            offAlphaPref.setSummary(String.format("%.0f %%", settingsState.appSettings.tutorialSettings.offAlpha * 100.0F));
            sliderMinAlphaPref.setSummary(String.format("%.0f %%", settingsState.appSettings.sliderMinAlpha * 100.0F));
            String brightnessText = context.getString(R.string.useDeviceBrightness) + ".\n";
            // The brightness and volume summaries share a leading sentence, and the stored flag
            // picks which second sentence follows it.
            String brightnessSummary = settingsState.appSettings.lightUseBrightness
                    ? brightnessText + context.getString(R.string.max_brightness_possible)
                    : brightnessText + context.getString(R.string.only_current_brightness);
            lightUseBrightnessPref.setSummary(brightnessSummary);
            // Null when onCreate removed the camera list. Otherwise the summary shows the entry
            // name that matches the stored camera id.
            if (flashLightCameraPref != null) {
                flashLightCameraPref.setSummary(SettingsHelper.findEntryForValue(settingsState.appSettings.flashLightCameraId,
                        flashLightCameraPref.getEntries(), flashLightCameraPref.getEntryValues()));
            }
            // The sticky switch is enabled only while osNotification is true.
            osNotificationStickyPref.setEnabled(settingsState.appSettings.osNotification);
            String volumeText = context.getString(R.string.useSystemVolume) + ".\n";
            String volumeSummary = settingsState.appSettings.soundUseSystemVolume
                    ? volumeText + context.getString(R.string.max_sound_possible)
                    : volumeText + context.getString(R.string.only_current_sound_possible);
            soundUseSystemVolumePref.setSummary(volumeSummary);
            // The stored percentage is substituted into the localized switch_low_energy_alarm
            // format string.
            batteryLowPref.setSummary(String.format(context.getString(R.string.switch_low_energy_alarm),
                    settingsState.appSettings.batteryLowPercentage));
            alarmOffByPref.setSummary(SettingsHelper.getSelectionSummary(settingsState.appSettings.alarmOffBy, alarmOffByPref));
            snoozeByPref.setSummary(SettingsHelper.getSelectionSummary(settingsState.appSettings.snoozeBy, snoozeByPref));
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // On Play builds, clockInfo, show24hours and sliderMinAlpha are handed to
            // lockPreference and get no change listener.
            boolean locked = SettingsHelper.isGooglePlayBuild();

            MultiSelectListPreference clockInfoPref = (MultiSelectListPreference) findPreference("clockInfo");
            // Seeded from the display settings converted to a key set; onClockInfoChange converts
            // the set back with fromKeySet.
            clockInfoPref.setValues(settingsState.appSettings.displaySettings.toKeySet());
            if (locked) {
                SettingsHelper.lockPreference(this, clockInfoPref);
            } else {
                SettingsHelper.setChangeListener(context, clockInfoPref, this::onClockInfoChange);
            }

            show24HoursPref = (SwitchPreference) findPreference("show24hours");
            show24HoursPref.setChecked(settingsState.appSettings.use24HourFormat);
            if (locked) {
                SettingsHelper.lockPreference(this, show24HoursPref);
            } else {
                SettingsHelper.setChangeListener(context, show24HoursPref, this::onShow24HoursChange);
            }

            infoAlphaPref = (SliderPreference) findPreference("infoAlpha");
            // Info alpha cannot go below 0.1. The preview listener sets the dialog view's alpha to
            // the slider value, so 0.4 shows the view at 40 % opacity.
            infoAlphaPref.setMinValue(0.1F);
            infoAlphaPref.setValue(settingsState.appSettings.tutorialSettings.infoAlpha);
            infoAlphaPref.listener = new SliderChangeListener() {
                @Override
                public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
                    GeneralSettingsFragment.this.infoAlphaPref.dialogView.setAlpha(value);
                }

                @Override
                public void onCancel() {}
            };
            // The change listener stores the committed value. The click listener seeds the dialog
            // preview from the stored value before the user moves the slider.
            infoAlphaPref.setOnPreferenceChangeListener(this::onInfoAlphaChange);
            SettingsHelper.setClickListener(context, infoAlphaPref, this::onInfoAlphaClick);

            offAlphaPref = (SliderPreference) findPreference("offAlpha");
            offAlphaPref.setMinValue(0.1F);
            offAlphaPref.setValue(settingsState.appSettings.tutorialSettings.offAlpha);
            offAlphaPref.listener = new SliderChangeListener() {
                @Override
                public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
                    // The preview is a grey swatch: the value is scaled to 0–255 and truncated, so
                    // 0.5 gives grey 127.
                    int greyLevel = (int) ((double) value * 255.0);
                    view.setBackgroundColor(Color.rgb(greyLevel, greyLevel, greyLevel));
                    // Preview the level on the real screen brightness as well
                    if (GeneralSettingsFragment.this.settingsState.appSettings.lightUseBrightness) {
                        GeneralSettingsFragment.this.brightness.setSystemBrightness(greyLevel);
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling undoes the live preview: the system brightness is set back to the
                    // level the controller stored, and the controller then releases it.
                    if (GeneralSettingsFragment.this.settingsState.appSettings.lightUseBrightness) {
                        BrightnessController controller = GeneralSettingsFragment.this.brightness;
                        controller.setSystemBrightness(controller.getStoredBrightness());
                        GeneralSettingsFragment.this.brightness.uncontrolBrightness();
                    }
                }
            };
            offAlphaPref.setOnPreferenceChangeListener(this::onOffAlphaChange);
            SettingsHelper.setClickListener(context, offAlphaPref, this::onOffAlphaClick);

            sliderMinAlphaPref = (SliderPreference) findPreference("sliderMinAlpha");
            // Unlike info and off alpha, this slider gets no setMinValue call.
            sliderMinAlphaPref.setValue(settingsState.appSettings.sliderMinAlpha);
            if (locked) {
                SettingsHelper.lockPreference(this, sliderMinAlphaPref);
            } else {
                sliderMinAlphaPref.listener = new SliderChangeListener() {
                    @Override
                    public void onValueChanged(SeekBar seekBar, float value, boolean fromUser, View view) {
                        int greyLevel = (int) ((double) value * 255.0);
                        view.setBackgroundColor(Color.rgb(greyLevel, greyLevel, greyLevel));
                    }

                    @Override
                    public void onCancel() {}
                };
                sliderMinAlphaPref.setOnPreferenceChangeListener(this::onMinAlphaChange);
                SettingsHelper.setClickListener(context, sliderMinAlphaPref, this::onMinAlphaClick);
            }

            flashLightCameraPref = (ListPreference) findPreference("flashLightCameraId");
            AlarmList cameraList = AlarmList.load(context);
            // The camera choice is offered only when there is more than one camera and the app is
            // not a Play build. Names and ids are added in the same loop, so entry i and entry
            // value i always describe the same camera.
            if (cameraList.cameras.size() > 1 && !SettingsHelper.isGooglePlayBuild()) {
                ArrayList<CharSequence> names = new ArrayList<>();
                ArrayList<CharSequence> ids = new ArrayList<>();
                for (CameraInfo camera : cameraList.cameras) {
                    names.add(camera.name);
                    ids.add(camera.id);
                }
                flashLightCameraPref.setEntries(names.toArray(new CharSequence[names.size()]));
                flashLightCameraPref.setEntryValues(ids.toArray(new CharSequence[ids.size()]));
                flashLightCameraPref.setValue(settingsState.appSettings.flashLightCameraId);
                SettingsHelper.setChangeListener(context, flashLightCameraPref, this::onFlashCameraChange);
            } else {
                // In the other case the preference is removed from the screen and the field is
                // nulled, and refreshState checks for that null.
                getPreferenceScreen().removePreference(flashLightCameraPref);
                flashLightCameraPref = null;
            }

            osNotificationPref = (SwitchPreference) findPreference("osNotification");
            osNotificationPref.setChecked(settingsState.appSettings.osNotification);
            SettingsHelper.setChangeListener(context, osNotificationPref, this::onOsNotificationChange);

            osNotificationStickyPref = (SwitchPreference) findPreference("osNotificationSticky");
            osNotificationStickyPref.setChecked(settingsState.appSettings.osNotificationSticky);
            SettingsHelper.setChangeListener(context, osNotificationStickyPref, this::onStickyChange);

            autoHideButtonsPref = (SwitchPreference) findPreference("autoHideButtons");
            autoHideButtonsPref.setChecked(settingsState.appSettings.autoHideButtons);
            SettingsHelper.setChangeListener(context, autoHideButtonsPref, this::onAutoHideChange);

            lightUseBrightnessPref = (SwitchPreference) findPreference("lightUseBrightness");
            // On Play builds the switch is locked and not seeded from appSettings, but the change
            // listener below is attached in both cases.
            if (SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.lockPreference(this, lightUseBrightnessPref);
            } else {
                lightUseBrightnessPref.setChecked(settingsState.appSettings.lightUseBrightness);
            }
            SettingsHelper.setChangeListener(context, lightUseBrightnessPref, this::onBrightnessChange);

            soundUseSystemVolumePref = (SwitchPreference) findPreference("soundUseSystemVolume");
            // Unlike brightness, the volume listener is attached only when the preference is not
            // locked.
            if (SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.lockPreference(this, soundUseSystemVolumePref);
            } else {
                soundUseSystemVolumePref.setChecked(settingsState.appSettings.soundUseSystemVolume);
                SettingsHelper.setChangeListener(context, soundUseSystemVolumePref, this::onSoundVolumeChange);
            }

            // isPlayStoreOnly is a separate check from isGooglePlayBuild and governs only the
            // notification entry.
            if (SettingsHelper.isPlayStoreOnly()) {
                SettingsHelper.lockPreference(this, findPreference("notification"));
            }

            removeAdsPref = findPreference("removeAds");
            Preference consentPref = findPreference("consentRevocation");
            AppSettings appSettings = settingsState.appSettings;
            // Without ads there is nothing to buy or revoke
            if (appSettings.isAvailable(appSettings.noAdsFeature.featureId, SettingsHelper.getAppPreferences(context))) {
                getPreferenceScreen().removePreference(findPreference("adCategory"));
            } else {
                // Otherwise the remove-ads entry is bound through SettingsHelper, and the consent
                // entry gets a click handler that revokes ad consent.
                SettingsHelper.bindPreference(removeAdsPref, context, activity, settingsState, 901, null, null);
                SettingsHelper.setClickListener(context, consentPref, this::onConsentRevocationClick);
            }

            batteryLowPref = findPreference("batteryLowPercentage");
            SettingsHelper.setClickListener(context, batteryLowPref, this::onBatteryLowClick);

            alarmOffByPref = (MultiSelectListPreference) findPreference("alarmOffBy");
            alarmOffByPref.setValues(settingsState.appSettings.alarmOffBy);
            SettingsHelper.setupPremiumPreference(alarmOffByPref, false, context, activity, settingsState,
                    settingsState.inAppInfo, 901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            HashSet<String> set = (HashSet<String>) newValue;
                            // An empty selection is refused with a message. Returning false keeps
                            // the preference at its previous values, and any non-empty set
                            // replaces alarmOffBy.
                            if (set.isEmpty()) {
                                SettingsHelper.showMessageDialog(GeneralSettingsFragment.this.context.getString(R.string.select_one_option),
                                        GeneralSettingsFragment.this.context);
                                return false;
                            }
                            GeneralSettingsFragment.this.settingsState.appSettings.alarmOffBy = set;
                            GeneralSettingsFragment.this.reloadSettings();
                            return true;
                        }
                    }, null);

            snoozeByPref = (MultiSelectListPreference) findPreference("snoozeBy");
            snoozeByPref.setValues(settingsState.appSettings.snoozeBy);
            SettingsHelper.setupPremiumPreference(snoozeByPref, false, context, activity, settingsState,
                    settingsState.inAppInfo, 901, new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            HashSet<String> set = (HashSet<String>) newValue;
                            // Same empty-set rule as alarmOffBy: at least one snooze method must
                            // stay selected.
                            if (set.isEmpty()) {
                                SettingsHelper.showMessageDialog(GeneralSettingsFragment.this.context.getString(R.string.select_one_option),
                                        GeneralSettingsFragment.this.context);
                                return false;
                            }
                            GeneralSettingsFragment.this.settingsState.appSettings.snoozeBy = set;
                            GeneralSettingsFragment.this.reloadSettings();
                            return true;
                        }
                    }, null);

            // The disableMethods entry and the whole expertSettings category are locked on Play
            // builds.
            if (SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.lockPreference(this, findPreference("disableMethods"));
            }
            PreferenceCategory expertCategory = (PreferenceCategory) findPreference("expertSettings");
            if (SettingsHelper.isGooglePlayBuild()) {
                SettingsHelper.lockPreference(this, expertCategory);
            }
            // Called last because it reads every preference field assigned above, including the
            // camera list, which may be null.
            refreshState();
        }


        /**
         * Preferences looked up in onCreate and kept for refreshState and the handlers.
         * flashLightCameraPref is null when the camera list was removed.
         */
        MultiSelectListPreference alarmOffByPref;
        MultiSelectListPreference snoozeByPref;
        SwitchPreference autoHideButtonsPref;
        SwitchPreference lightUseBrightnessPref;
        SwitchPreference soundUseSystemVolumePref;
        SliderPreference offAlphaPref;
        SliderPreference infoAlphaPref;
        SliderPreference sliderMinAlphaPref;
        ListPreference  flashLightCameraPref;
        SwitchPreference osNotificationPref;
        SwitchPreference osNotificationStickyPref;
        SwitchPreference show24HoursPref;
        Preference removeAdsPref;
        Preference batteryLowPref;


        private boolean onMinAlphaClick(Preference preference) {
            // Seeds the dialog swatch with the stored minimum alpha before the user slides; 0.3
            // gives grey level 76.
            float v = settingsState.appSettings.sliderMinAlpha;
            int greyLevel = (int)((double)((double)v) * (double)(255));
            sliderMinAlphaPref.dialogView.setBackgroundColor(Color.rgb(greyLevel, greyLevel, greyLevel));
            return true;
        }

        private boolean onFlashCameraChange(Preference preference, Object newValue) {
            // The new value is an entry value from the list built in onCreate, which is a camera
            // id.
            String camera = (String)newValue;
            settingsState.appSettings.flashLightCameraId = camera;
            reloadSettings();
            return true;
        }

        private boolean onClockInfoChange(Preference preference, Object newValue) {
            HashSet<String> set = (HashSet<String>)newValue;
            settingsState.appSettings.displaySettings.fromKeySet(set);
            reloadSettings();
            // Widgets are notified after the settings reload. The hour format and info alpha
            // handlers do the same.
            SettingsHelper.notifyWidgets(context);
            return true;
        }

        private boolean onShow24HoursChange(Preference preference, Object newValue) {
            boolean do24hours = (Boolean)newValue;
            settingsState.appSettings.use24HourFormat = do24hours;
            reloadSettings();
            SettingsHelper.notifyWidgets(context);
            return true;
        }

        private boolean onOsNotificationChange(Preference preference, Object newValue) {
            boolean do24hours = (Boolean)newValue;
            // The new value is stored before permission is requested. The permission result
            // arrives later in onNotificationPermissionResult, and true is returned at once so the
            // switch shows the new state in the meantime.
            settingsState.appSettings.osNotification = do24hours;

            SettingsHelper.requestNotificationPermission(context, activity, settingsState.appSettings, null,
                    hasPermission -> onNotificationPermissionResult(newValue, hasPermission));

            return true;
        }

        private boolean onStickyChange(Preference preference, Object newValue) {
            settingsState.appSettings.osNotificationSticky = (Boolean)newValue;
            reloadSettings();
            return true;
        }

        private boolean onAutoHideChange(Preference preference, Object newValue) {
            settingsState.appSettings.autoHideButtons = (Boolean)newValue;
            reloadSettings();
            return true;
        }
        private boolean onBrightnessChange(Preference preference, Object newValue) {
            settingsState.appSettings.lightUseBrightness = (Boolean)newValue;
            reloadSettings();
            return true;
        }
        private boolean onSoundVolumeChange(Preference preference, Object newValue) {
            settingsState.appSettings.soundUseSystemVolume = (Boolean)newValue;
            reloadSettings();
            return true;
        }
        private boolean onInfoAlphaClick(Preference preference) {
            infoAlphaPref.dialogView.setAlpha(settingsState.appSettings.tutorialSettings.infoAlpha);
            return true;
        }
        private boolean onInfoAlphaChange(Preference preference, Object newValue) {
            // Unlike the off alpha handler, this one also notifies widgets.
            settingsState.appSettings.tutorialSettings.infoAlpha = (float)((float)newValue);
            reloadSettings();
            SettingsHelper.notifyWidgets(context);
            return true;
        }
        private boolean onOffAlphaChange(Preference preference, Object newValue) {
            Float offAlpha = (Float) newValue;
            settingsState.appSettings.tutorialSettings.offAlpha = offAlpha;
            // Besides the alpha, this stores a 0–255 brightness that is rounded rather than
            // truncated: 0.5 gives 128 here, while the dialog preview shows 127.
            settingsState.appSettings.offBrightness = (int) Math.round((double) offAlpha.floatValue() * 255.0);
            reloadSettings();
            return true;
        }

        private boolean onOffAlphaClick(Preference preference) {
            // Seeds the swatch with the stored off alpha, so the dialog opens at the current
            // level.
            int greyLevel = (int) ((double) settingsState.appSettings.tutorialSettings.offAlpha * 255.0);
            offAlphaPref.dialogView.setBackgroundColor(Color.rgb(greyLevel, greyLevel, greyLevel));
            return true;
        }

        private boolean onMinAlphaChange(Preference preference, Object newValue) {
            settingsState.appSettings.sliderMinAlpha = (float)((float)newValue);
            reloadSettings();
            return true;
        }

        private void onNotificationPermissionResult(Object newValue, boolean hasPermission) {
            reloadSettings();
            // This applies only on Android 13 (TIRAMISU) and later, when notifications were
            // switched on but permission is missing. The switch is then reset to whatever
            // appSettings.osNotification holds at that point, and the user is asked to enable
            // notifications first. Switching notifications off never reaches this branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !hasPermission && ((Boolean) newValue)) {
                osNotificationPref.setChecked(settingsState.appSettings.osNotification);
                SettingsHelper.showMessageDialog(context.getString(R.string.enable_notifications_first), context);
            }
        }

        private boolean onConsentRevocationClick(Preference preference) {
            AdManager.revokeConsent(activity);
            return true;
        }

        private boolean onBatteryLowClick(Preference preference) {
            // The dialog is prefilled with the current percentage, and its result is rounded to an
            // int, so 14.6 becomes 15. The click handler returns false whatever the dialog later
            // does.
            SettingsHelper.showNumberInputDialog(context, context.getString(R.string.enter_number),
                    String.valueOf(settingsState.appSettings.batteryLowPercentage), false, false, new FloatCallback() {
                        @Override
                        public void onValue(float value) {
                            GeneralSettingsFragment.this.settingsState.appSettings.batteryLowPercentage = Math.round(value);
                            GeneralSettingsFragment.this.reloadSettings();
                        }
                    });
            return false;
        }
    }

}
