package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has been used for a while: on the LAUNCHES_UNTIL_PROMPT-th
 * call, at least DAYS_UNTIL_PROMPT days after the first. The counts are kept in the private
 * "rateme" preferences; "Later" starts the count again, rating or "No thanks" ends the asking.
 */
class RateMe {
	private final static String PREFERENCES_RATEME = "rateme";
	private final static String PREFERENCE_DONT_SHOW_AGAIN = "rateme.dontshowagain";
	private final static String PREFERENCE_LAUNCH_COUNT = "rateme.launchcount";
	private final static String PREFERENCE_FIRST_LAUNCH = "rateme.firstlaunch";

	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	static void show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_RATEME, Context.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_DONT_SHOW_AGAIN, false)) {
			return;
		}

		long launchCount = preferences.getLong(PREFERENCE_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = preferences.getLong(PREFERENCE_FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
		}
		preferences.edit().putLong(PREFERENCE_LAUNCH_COUNT, launchCount)
				.putLong(PREFERENCE_FIRST_LAUNCH, firstLaunch).commit();

		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Rate this app");
			builder.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!");
			builder.setPositiveButton("Rate it", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean(PREFERENCE_DONT_SHOW_AGAIN, true).commit();
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ activity.getPackageName())));
				}
			});
			builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putLong(PREFERENCE_LAUNCH_COUNT, 0).commit();
				}
			});
			builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putBoolean(PREFERENCE_DONT_SHOW_AGAIN, true).commit();
				}
			});
			builder.create().show();
		}
	}
}
