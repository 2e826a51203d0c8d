/*
 * Builds the preference list from the setting XML resource, and PreferenceActivity stores each
 * change under its key in the default shared preferences.
 */
package com.android.john;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: format, voice, vibrate and shake sensitivity, kept in the default
 * preferences that ScreenshotService reads.
 */
public class ScreenshotSetting extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tests expect four entries here, with a list dialog at position 0 and the sensitivity
		// dialog at position 3.
		addPreferencesFromResource(R.xml.setting);
	}
}
