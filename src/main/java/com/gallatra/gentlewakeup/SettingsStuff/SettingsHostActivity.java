/*
 * Serves as the base for settings screens: a subclass builds a SettingsFragment and passes it to
 * attachFragment, which seeds the fragment's settingsState from the saved bundle or the launching
 * intent and makes the fragment the whole content view. Back or the home button writes the state
 * into the launching intent and returns it with RESULT_OK. The activity also forwards
 * launchForResult to the fragment and relays permission results to the last callback registered.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import app.launch.ActivityLauncher;
import app.launch.ResultCallback;

import logging.AppLog;

import permissions.PermissionCallback;
import app.theme.ThemeSettings;

import app.prefs.SettingsFragment;

import app.settings.BaseActivity;
import app.settings.SettingsHelper;

public class SettingsHostActivity extends BaseActivity implements ThemeSettings, ActivityLauncher {

	/**
	 * Set by attachFragment; onBackPressed, onSaveInstanceState and launchForResult dereference
	 * it, so a subclass must call attachFragment in its onCreate.
	 */
	public SettingsFragment settingsFragment;
	/**
	 * Only the latest callback is kept; a second request made before the first result arrives
	 * replaces it.
	 */
	PermissionCallback permissionCallback;

	SharedPreferences sharedPreferences;

	/**
	 * A saved bundle wins over the intent, so edits survive recreation. context and activity are
	 * assigned before the transaction commits, so the fragment has them when its own onCreate
	 * runs.
	 */
	public void attachFragment (SettingsFragment settingsFragment, Bundle savedInstanceState) {
		this.settingsFragment = settingsFragment;
		if (savedInstanceState != null)
			settingsFragment.settingsState.restoreFromBundle (savedInstanceState);
		else
			settingsFragment.settingsState.loadFromIntent (getIntent (), this);

		settingsFragment.context = this;
		settingsFragment.activity = this;
		FragmentTransaction transaction = getFragmentManager ().beginTransaction ();
		transaction.replace (android.R.id.content, settingsFragment);
		transaction.commit ();
	}

	@Override
	public void onBackPressed () {
		// The launching intent is reused as the result, so the caller gets its original extras
		// back together with the updated state.
		Intent intent = getIntent ();
		settingsFragment.settingsState.saveToIntent (intent);
		setResult (RESULT_OK, intent);
		super.onBackPressed ();
	}

	/**
	 * Leaves through the default back handling without writing a result, unlike onBackPressed
	 * here.
	 */
	public void closeActivity () {
		super.onBackPressed ();
	}

	@Override
	public void launchForResult (final Intent intent, final ResultCallback contract) {
		settingsFragment.launchForResult (intent, contract);
	}

	@Override
	protected void onSaveInstanceState (Bundle outState) {
		settingsFragment.settingsState.saveToBundle (outState);
		super.onSaveInstanceState (outState);
	}


	@Override
	protected void onCreate (Bundle savedInstanceState) {

		// Passing null stops the framework from restoring the previous fragment; the subclass adds
		// a fresh one, and attachFragment restores its state from the bundle instead.
		super.onCreate (null);

		sharedPreferences = SettingsHelper.getAppPreferences (this);

		ActionBar actionBar = getActionBar ();
		if (actionBar != null)
			actionBar.setDisplayShowHomeEnabled (false);
	}


	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		// home:
		switch (item.getItemId ()) {
			// The home button takes the same path as back, so it also returns the edited state.
			case android.R.id.home:
				onBackPressed ();
				return true;
		}
		return super.onOptionsItemSelected (item);
	}

	@Override
	public void onRequestPermissionsResult (final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		// With no registered callback the result is logged and dropped.
		if (permissionCallback == null) {
			AppLog.instance.e ("", "Error: Null in onRequestPermissionsResult");
		}
		else {
			permissionCallback.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
	}

	@Override
	public void requestPermissions (final String[] permissions, final int requestCode, final PermissionCallback permissionCallback) {
		this.permissionCallback = permissionCallback;
		ActivityCompat.requestPermissions (this, permissions, requestCode);
	}

}
