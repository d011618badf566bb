package com.caldalia.logging;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.levelup.logcatutils.LogCollectorEmail;
import com.levelup.logcatutils.LogUtils;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.Launch;

/**
 * LogCat helper for debugging purposes. All methods are static.
 */
public class LogIt {
	/**
	 * Log a debug message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logD(String what, Exception e) {
		Log.d(EncappConfig.getTAG(), what, e);
	}

	/**
	 * Log a debug message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logD(String what) {
		// A null throwable logs the message alone; all the logX methods share the tag from
		// EncappConfig.
		Log.d(EncappConfig.getTAG(), what, null);
	}

	/**
	 * Log an error message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logE(String what, Exception e) {
		Log.e(EncappConfig.getTAG(), what, e);
	}

	/**
	 * Log an error message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logE(String what) {
		Log.e(EncappConfig.getTAG(), what, null);
	}

	/**
	 * Index of the caller's frame. It counts whereAmISub and the public whereAmI overload as two
	 * frames, so calling whereAmISub directly or adding another wrapper shifts it to the wrong
	 * frame.
	 */
	private static final int STACKTRACE_WHEREAMI_OFFSET = 4;

	/**
	 * Log the caller's method name and line number.
	 * 
	 */
	public static void whereAmI() {

		whereAmISub(null);
	}

	/**
	 * Log the caller's method name, line number and an app-specific message.
	 * 
	 * @param info
	 *            Message text
	 */
	public static void whereAmI(String info) {

		whereAmISub(info);
	}

	/**
	 * Both whereAmI overloads go through here, so the caller always sits at the same depth in the
	 * stack.
	 */
	private static void whereAmISub(String info) {
		StackTraceElement st[] = Thread.currentThread().getStackTrace();
		if (st == null) {
			logD("LogIt.WhereAmI(), Failed To Get Stack Trace");
		} else {
			// Prints as Class.method:line, with " [info]" appended only when info is not null.
			logD("WHEREAMI: " + st[STACKTRACE_WHEREAMI_OFFSET].getClassName()
					+ "." + st[STACKTRACE_WHEREAMI_OFFSET].getMethodName()
					+ ":" + st[STACKTRACE_WHEREAMI_OFFSET].getLineNumber()
					+ (info != null ? " [" + info + "]" : ""));
		}
	}

	/**
	 * Log a warning message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logW(String what, Exception e) {
		Log.w(EncappConfig.getTAG(), what, e);
	}

	/**
	 * Log a warning message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logW(String what) {
		Log.w(EncappConfig.getTAG(), what, null);
	}

	/**
	 * Log a verbose message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logV(String what, Exception e) {
		Log.v(EncappConfig.getTAG(), what, e);
	}

	/**
	 * Log a verbose message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logV(String what) {
		Log.v(EncappConfig.getTAG(), what, null);
	}

	/**
	 * Log an info message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logI(String what, Exception e) {
		Log.i(EncappConfig.getTAG(), what, e);
	}

	/**
	 * Log an info message.
	 * 
	 * @param what
	 *            Log message
	 */
	public static void logI(String what) {
		Log.i(EncappConfig.getTAG(), what, null);
	}

	/**
	 * Helper method for reporting whether an object is null.
	 * 
	 * @param string
	 *            Prefix for message
	 * @param obj
	 *            Object to test
	 * @return
	 */
	public static String isNull(String string, Object obj) {
		// For example, isNull("cursor", null) gives "cursor is null", and any other object gives
		// "cursor is not null".
		return string + " is " + ((obj == null) ? "null" : "not null");
	}

	/**
	 * Send an email containing logcat.
	 * 
	 * @param to
	 * @param appName
	 */
	public static void sendDebugLog(Context ctx, String appName,
			String to) {
		// Stays "unknown" if the package lookup fails; the report is still sent.
		String version = "unknown";
		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = "V" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Device and push state are written to the log first, ahead of the log collection at the
		// end of this method.
		LogIt.logI("Generating Debug Log For " + appName);
		LogIt.logI("Device Info");
		LogIt.logI("Device: " + Build.MANUFACTURER + " " + Build.MODEL);
		LogIt.logI("OS: " + Build.VERSION.RELEASE + " (API "
				+ Build.VERSION.SDK_INT + ")");
		LogIt.logI("Push Info");
		// Each preference falls back to "not set" when its key is missing.
		LogIt.logI("Last Msg: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_LAST_MESSAGE, "not set"));
		LogIt.logI("Last Rslt: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_LAST_RESULT, "not set"));
		LogIt.logI("Reg Id: "
				+ AppPreferences.getString(ctx, AppPreferences.PREF_PUSH_REG_ID, "not set"));
		LogIt.logI("Enabled: "
				+ (AppPreferences.getBoolean(ctx, AppPreferences.PREF_PUSH_ENABLED) ? "Enabled"
						: "Disabled"));

		// Include the last network response in the log
		LogIt.logI("Last Network Response\n\n" + Launch.networkResponsePartial);


		// The report goes to the single address passed in.
		final String recipients[] = { to };
		final LogCollectorEmail logC = new LogCollectorEmail(ctx, recipients,
				"Report From " + appName + " (" + version + ")",
				"Send Report To Developer",
				ctx.getString(R.string.dbg_add_any_extra_comments_here) + "\n\n");

		String tags[] = {" "}; // Filter results, no filter == everything
		LogUtils.generateLog(logC, tags);
	}
}
