/*
 * Gates an activity behind a licence dialog, storing acceptance in private preferences. show
 * returns true at once if the agreement was accepted earlier. Otherwise it shows the dialog and
 * returns false. Accept stores the flag and calls onEulaAgreedTo if the activity implements it;
 * Refuse and Back both finish the activity. cancel clears the flag.
 */
package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the end user licence agreement until it is accepted. Acceptance is kept in the private
 * "eula" preferences; refusing it closes the activity.
 */
class Eula {
	private final static String PREFERENCES_EULA = "eula";
	private final static String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	private final static String EULA_TEXT = "This app is provided as is, without warranty of any kind. "
			+ "The articles it shows belong to their publishers and are shown for personal reading only. "
			+ "The app stores articles and images on this device and, if you allow it, "
			+ "registers it for push notifications.";

	/**
	 * Only activities that implement this are called back after Accept.
	 */
	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
	}

	/**
	 * True when the agreement was accepted before. False means the dialog is up: the caller
	 * waits for onEulaAgreedTo.
	 */
	static boolean show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install shows the dialog.
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle("Licence agreement");
			// Cancelable, but the cancel listener finishes the activity, so Back acts like Refuse.
			builder.setCancelable(true);
			builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// commit writes synchronously, so the flag is stored before the callback runs.
					preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
					if (activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			});
			builder.setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					activity.finish();
				}
			});
			builder.setMessage(EULA_TEXT);
			builder.create().show();
			return false;
		}
		return true;
	}

	/**
	 * Forgets the acceptance, so the agreement shows again on the next start.
	 */
	static void cancel(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_EULA, Context.MODE_PRIVATE);
		// commit stores false synchronously, so the next show displays the dialog.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, false).commit();
	}
}
