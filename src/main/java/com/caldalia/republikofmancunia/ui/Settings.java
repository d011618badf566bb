package com.caldalia.republikofmancunia.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.caldalia.republikofmancunia.R;
import com.caldalia.theme.ThemeHelper;

/**
 * The settings screen of R.xml.preferences. Launch acts on a changed theme or push setting when
 * this screen closes.
 */
public class Settings extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.setTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
