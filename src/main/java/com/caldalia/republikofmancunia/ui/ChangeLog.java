/*
 * Shows a one-time, non-cancelable dialog with the change log when the app's version name differs
 * from the one last accepted, and records the acceptance in private shared preferences. show()
 * reads the version into the shared static appVersion and compares it with the stored value. It
 * builds the message from two asset files read by readChangelog, and the accept button stores the
 * version through accept() before notifying the activity if it implements OnChangeLogDismissed.
 * cancel() blanks the stored value, so the next show() displays the dialog again.
 */
package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.caldalia.republikofmancunia.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class ChangeLog {
	private final static String PREFERENCES_CHANGELOG = "changelog";
	private final static String PREFERENCE_CHANGELOG_ACCEPTED = "changelog.accepted";
	private final static String ASSET_CHANGELOG = "ChangeLog";
	private final static String ASSET_APP_SPECIFIC_CHANGELOG = "AppSpecificChangeLog";
	private static String appVersion = "Unknown";

	/**
	 * Callback an activity may implement to learn when the user has accepted the dialog.
	 */
	interface OnChangeLogDismissed {
		void onChangeLogDismissed();
	}

	/**
	 * Returns true when this version was already accepted and nothing is shown, and false when the
	 * dialog has just been displayed, so callers can hold off work until it is dismissed.
	 */
	static boolean show(final Activity activity) {
		// get application version name from AndroidManifest.xml
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			appVersion = pi.versionName;
		} catch (Exception e) {
			System.out.println(" Exception in onCreate() : " + "" + e);
		}

		// check if change log has already been accepted
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_CHANGELOG, Context.MODE_PRIVATE);
		if (!preferences.getString(PREFERENCE_CHANGELOG_ACCEPTED, "").equals(appVersion)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.changelog));
			// The back button cannot dismiss it, so the only way out is the accept button, which
			// is what records the version.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.changelog_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences, appVersion);
					if (activity instanceof OnChangeLogDismissed) {
						((OnChangeLogDismissed)activity).onChangeLogDismissed();
					}
				}
			});

			// App-specific notes come first; a missing asset adds an empty string instead of
			// failing.
			builder.setMessage(readChangelog(activity, ASSET_APP_SPECIFIC_CHANGELOG) + readChangelog(activity, ASSET_CHANGELOG));

			builder.create().show();
			return false;
		}

		return true;
	}

	private static void accept(SharedPreferences preferences, String version) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PREFERENCE_CHANGELOG_ACCEPTED, version);
		// commit() writes synchronously, so the stored version is in place before the dismissal
		// callback runs.
		editor.commit();
	}

	public static void cancel(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_CHANGELOG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// An empty string never equals a version name read from the package, so show() displays
		// the dialog next time.
		editor.putString(PREFERENCE_CHANGELOG_ACCEPTED, "");
		editor.commit();
	}

	/**
	 * Reads the asset line by line and ends every line, the last included, with a newline; any
	 * IOException, such as a missing file, yields "".
	 */
	private static String readChangelog(Activity activity, String changelogFilenameInAssets) {
		BufferedReader in = null;

		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(changelogFilenameInAssets)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) buffer.append(line).append('\n');
			return buffer.toString();
		} catch (IOException e) {
			return "";
		} finally {
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}

}
