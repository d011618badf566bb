/*
 * Applies user preferences to an activity before its content is set. The rotateMode preference
 * fixes the orientation, and useDarkTheme together with EncappConfig.hasDarkTitleBar choose one of
 * three Sherlock themes. isLightTheme and isLightTitleBar derive from the same two inputs.
 * getActionBarBackground uses isLightTitleBar to pick the transparent bar drawable that matches
 * the chosen theme.
 */
package com.caldalia.theme;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.R;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.preferences.AppPreferences;

/**
 * Picks the Sherlock theme from the useDarkTheme preference and the app's title bar setting. The
 * article's own day / night mode (nightMode) is kept by the article viewer.
 */
public class ThemeHelper {

	/**
	 * Call before setContentView. Also holds the screen in the rotateMode the user chose.
	 */
	public static void setTheme(Activity activity) {
		String rotate = AppPreferences.getString(activity, AppPreferences.PREF_ROTATE_MODE);
		if (AppPreferences.ROTATE_PORTRAIT.equals(rotate)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (AppPreferences.ROTATE_LANDSCAPE.equals(rotate)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// The dark theme wins over the title bar setting; a light theme with a dark title bar gets
		// DarkActionBar.
		if (!isLightTheme(activity)) {
			activity.setTheme(R.style.Theme_Sherlock);
		} else if (EncappConfig.hasDarkTitleBar()) {
			activity.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		} else {
			activity.setTheme(R.style.Theme_Sherlock_Light);
		}
	}

	public static boolean isLightTheme(Context ctx) {
		// The theme is light whenever the dark-theme preference reads false.
		return !AppPreferences.getBoolean(ctx, AppPreferences.PREF_USE_DARK_THEME);
	}

	/**
	 * A light theme has a dark title bar when the app asks for one.
	 */
	public static boolean isLightTitleBar(Context ctx) {
		return isLightTheme(ctx) && !EncappConfig.hasDarkTitleBar();
	}

	/**
	 * See-through action bar background for screens whose content runs under the action bar.
	 */
	public static Drawable getActionBarBackground(Context ctx) {
		return ctx.getResources().getDrawable(isLightTitleBar(ctx)
				? R.drawable.abs__ab_transparent_light_holo
				: R.drawable.abs__ab_transparent_dark_holo);
	}
}
