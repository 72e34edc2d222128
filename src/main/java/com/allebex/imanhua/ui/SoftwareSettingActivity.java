/*
 * Shows the preference screen defined in the setting XML resource and attaches a click listener to
 * its "readModeSetting" entry.
 */
package com.allebex.imanhua.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.allebex.imanhua.R;

public class SoftwareSettingActivity extends PreferenceActivity {

	private Preference readModeSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		findViewById();
		setListener();
	}

	private void findViewById() {
		// The resource must define this key. A missing key leaves the field null, and setListener
		// then throws.
		readModeSetting = findPreference("readModeSetting");
	}

	private void setListener() {
		readModeSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled, and no further action is taken.
				return true;
			}
		});
	}

}
