/*
 * Loads the app settings from the launching intent, picks the sleep timer or power nap sound
 * config inside them, and shows that config's breathing paces and switches. Both seek bars share
 * one mapping between progress and breaths per minute. The start button writes the controls back
 * into that config, which is part of appSettings, then saves appSettings to the preferences and
 * returns it as the result.
 */
package com.gallatra.gentlewakeup;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gallatra.weatherproof.R;

import alarm.AlarmConfig;
import app.prefs.AppSettings;
import app.settings.BaseThemedActivity;
import app.settings.SettingsHelper;

/**
 * Set-up shown before quick sleep (the breathing aid) starts: breathing pace at the start and at
 * the end, breath sounds, and whether to ask again next time. It edits the sleep timer's or the
 * power nap's settings, taken from the "appSettings" extra, and returns them under the same extra.
 * Back cancels without changes.
 */
public class QuickSleepSetup extends BaseThemedActivity {
    /**
     * Breathing paces run from MIN_BREATHS to MAX_BREATHS per minute, and seek bar progress counts
     * from MIN_BREATHS, so progress 0 means 1 breath.
     */
    static final int MIN_BREATHS = 1;
    static final int MAX_BREATHS = 30;

    AppSettings appSettings;
    /**
     * Points into appSettings, so the changes made here are what gets saved and returned.
     */
    AlarmConfig config;
    SeekBar startBreaths;
    SeekBar endBreaths;
    TextView startBreathsText;
    TextView endBreathsText;
    CompoundButton playSound;
    CompoundButton askAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_sleep_setup);

        Intent intent = getIntent();
        appSettings = (AppSettings) intent.getSerializableExtra("appSettings");
        // Requires the "appSettings" extra; a false or missing isPowerNap selects the sleep timer
        // config.
        config = intent.getBooleanExtra("isPowerNap", false) ? appSettings.powerNapSound : appSettings.sleepTimerSound;

        // The screen keeps the dimmed brightness of the main screen, so it does not dazzle at
        // night. Values outside 0..1 leave the system brightness.
        float brightness = intent.getFloatExtra("brightness", -1f);
        if (brightness >= 0f && brightness <= 1f) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // A requested 0 is raised to 0.01, so the window never asks for zero brightness.
            attributes.screenBrightness = Math.max(brightness, 0.01f);
            getWindow().setAttributes(attributes);
        }

        startBreaths = findViewById(R.id.quickStartBreaths);
        endBreaths = findViewById(R.id.quickEndBreaths);
        startBreathsText = findViewById(R.id.quickStartBreathsText);
        endBreathsText = findViewById(R.id.quickEndBreathsText);
        playSound = findViewById(R.id.quickPlaySound);
        askAgain = findViewById(R.id.quickSetup);

        bindBreaths(startBreaths, startBreathsText, config.quickStartBreaths);
        bindBreaths(endBreaths, endBreathsText, config.quickEndBreaths);
        playSound.setChecked(config.quickPlaySound);
        askAgain.setChecked(config.quickSetup);

        findViewById(R.id.quickSleepStart).setOnClickListener(this::onStart);
    }

    private void bindBreaths(SeekBar seekBar, final TextView label, int breaths) {
        // Progress spans 0..29 for 1..30 breaths.
        seekBar.setMax(MAX_BREATHS - MIN_BREATHS);
        // Out-of-range stored values are clamped before the offset is removed: 45 becomes 30
        // (progress 29), and 0 becomes 1 (progress 0).
        seekBar.setProgress(Math.max(MIN_BREATHS, Math.min(MAX_BREATHS, breaths)) - MIN_BREATHS);
        // The label reads the bar back, so it shows the clamped value; the listener is attached
        // afterwards, so this call sets the first text.
        showBreaths(label, breaths(seekBar));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                showBreaths(label, breaths(bar));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    static int breaths(SeekBar seekBar) {
        // Inverse of the mapping in bindBreaths: progress 14 gives 15 breaths.
        return seekBar.getProgress() + MIN_BREATHS;
    }

    private void showBreaths(TextView label, int breaths) {
        label.setText(String.format("%d %s", breaths, getString(R.string.breaths_per_minute)));
    }

    /**
     * Stores the choices in the settings, saves them and returns them to the main screen.
     */
    void onStart(View view) {
        config.quickStartBreaths = breaths(startBreaths);
        config.quickEndBreaths = breaths(endBreaths);
        config.quickPlaySound = playSound.isChecked();
        config.quickSetup = askAgain.isChecked();

        // apply writes the preferences asynchronously; the result intent carries the same settings
        // object, so the caller need not reread them.
        SharedPreferences.Editor editor = SettingsHelper.getAppPreferences(this).edit();
        appSettings.save(editor);
        editor.apply();

        Intent result = new Intent();
        result.putExtra("appSettings", appSettings);
        setResult(RESULT_OK, result);
        finish();
    }
}
