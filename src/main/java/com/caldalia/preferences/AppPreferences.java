/*
 * Wraps the app's default SharedPreferences behind static typed getters and setters that all go
 * through one lazily created instance, so callers pass any Context and a key constant from this
 * class. The first call builds that instance, which loads the XML defaults before opening the
 * preferences. Quiet hours are stored as ints of hour times 100 plus minute, and quietNow compares
 * the current clock against them. getNightMode resolves one boolean by falling back to another.
 */
package com.caldalia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caldalia.republikofmancunia.R;

import java.util.Calendar;

public class AppPreferences {

	public static final String ROTATE_AUTO = "A";
	public static final String ROTATE_LANDSCAPE = "L";
	public static final String ROTATE_PORTRAIT = "P";
	public static final CharSequence PREF_DOWNLOAD_PREFS = "downloadPrefs";
	public static final String PREF_TEXT_SIZE = "textSize";
	public static final String PREF_USE_DARK_THEME = "useDarkTheme";
	public static final String PREF_ROOT = "root";
	public static final String PREF_ROTATE_MODE = "rotateMode";
	public static final String PREF_ADFREE = "adFree";
	public static final String PREF_DEMO_URL = "demoUrl";
	public static final String PREF_SHOWN_DEMO = "shownDemo";
	public static final String PREF_MP3_WIFI_ONLY = "mp3OnlyOnWiFi";
	public static final String PREF_CACHE_MP3 = "cacheMP3";
	public static final String PREF_PUSH_ENABLED = "pushEnabled";
	public static final String PREF_PUSH_REG_ID = "pushRegId";
	public static final String PREF_PUSH_ASKED_FIRST_TIME = "pushAskedFirstTime";
	public static final String PREF_PUSH_ALERT_MODE = "pushAlert";
	public static final String PREF_PUSH_LAST_RESULT = "pushLastResult";
	public static final String PREF_PUSH_LAST_MESSAGE = "pushLastMessage";
	/**
	 * Alert modes are bit flags tested with &: 1 adds sound and 2 adds vibration, so a stored 3
	 * would give both and 0 gives neither.
	 */
	public static final int PUSH_ALERT_TEXT_ONLY = 0;
	public static final int PUSH_ALERT_SOUND = 1;
	public static final int PUSH_ALERT_VIBRATE = 2;
	public static final String PREF_NOTIFICATION_TONE = "notificationTone";
	public static final String PREF_NIGHT_MODE = "nightMode";
	public static final String PREF_PUSH_QUIET_SCREEN = "pushQuietScreen";
	public static final String PREF_PUSH_QUIET_ENABLED = "pushQuietEnabled";
	/**
	 * Start and end times encode hour*100+minute, so 22:30 is 2230; an unset value reads as 0,
	 * which is midnight.
	 */
	public static final String PREF_PUSH_QUIET_START_TIME = "pushQuietStartTime";
	public static final String PREF_PUSH_QUIET_END_TIME = "pushQuietEndTime";

	/**
	 * Created on the first getInstance call and kept in this static field, so the Context passed
	 * on that first call is the one retained and later ones are ignored.
	 */
	private static AppPreferences instance = null;
	private Context context;
	private SharedPreferences sharedPrefs;

	public static AppPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new AppPreferences(context);
		}
		return instance;
	}

	public AppPreferences(Context context) {
		this.context = context;
		// With readAgain false, the XML defaults are written only if they were never applied
		// before, so values the user changed are kept. This runs before the preferences are
		// opened, so unset keys already hold their declared defaults.
		PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context ctx, String preference, String defVal) {
		return getInstance(ctx).sharedPrefs.getString(preference, defVal);
	}

	public static String getString(Context ctx, String preference) {
		return getString(ctx, preference, null);
	}

	public static int getInt(Context ctx, String preference) {
		return getInstance(ctx).sharedPrefs.getInt(preference, 0);
	}

	/**
	 * For values saved as strings, such as list choices. A missing key yields 0, and non-numeric
	 * text makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getIntFromString(Context ctx, String preference) {
		return Integer.parseInt(getInstance(ctx).sharedPrefs.getString(preference,"0"));
	}

	public static boolean getBoolean(Context ctx, String preference) {
		return getInstance(ctx).sharedPrefs.getBoolean(preference, false);
	}
	
	public static boolean getBoolean(Context ctx, String preference, boolean whatIfNotSet) {
		return getInstance(ctx).sharedPrefs.getBoolean(preference, whatIfNotSet);
	}
	
	public static void setBoolean(Context ctx, String preference, boolean newValue) {
		// commit writes synchronously, and its success result is discarded by all three setters.
		getInstance(ctx).sharedPrefs.edit().putBoolean(preference, newValue).commit();
	}
	
	public static void setInt(Context ctx, String preference, int newValue) {
		getInstance(ctx).sharedPrefs.edit().putInt(preference, newValue).commit();
	}

    public static void setString(Context ctx, String preference, String newValue) {
        getInstance(ctx).sharedPrefs.edit().putString(preference, newValue).commit();
    }

    /**
     * Returns false whenever quiet hours are disabled. Otherwise it builds the current time as
     * hour*100+minute and tests it against the stored window with strict comparisons, so the start
     * and end minutes themselves are not quiet.
     */
    public static boolean quietNow(Context ctx) {
		boolean result = false;
		if (AppPreferences.getBoolean(ctx, PREF_PUSH_QUIET_ENABLED)) {
			int timeNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 100 + Calendar.getInstance().get(Calendar.MINUTE);
			int endTime = AppPreferences.getInt(ctx, PREF_PUSH_QUIET_END_TIME);
			int startTime = AppPreferences.getInt(ctx, PREF_PUSH_QUIET_START_TIME);

			// Spanning midnight with start 2200 and end 700, both 2330 (after start) and 630
			// (before end) are quiet, but 1200 is not. Without the span, with start 900 and end
			// 1700, only times strictly between the two count. Equal bounds, including both unset
			// at 0, never match.
			if (endTime < startTime) {
				// quiet time spans midnight
				if (timeNow < endTime || timeNow > startTime) {
					result = true;
				}
			} else {
				// quiet time does not span midnight
				if (timeNow < endTime && timeNow > startTime) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * The dark theme flag (false if unset) serves as the default, so it decides the result only
	 * while night mode has never been stored.
	 */
	public static boolean getNightMode(Context ctx) {
		return AppPreferences.getBoolean(ctx, PREF_NIGHT_MODE, AppPreferences.getBoolean(ctx, PREF_USE_DARK_THEME));
	}

}
