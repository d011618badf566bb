/*
 * A stand-in for BugSense's crash reporter. It does nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {
	public static void initAndStartSession(Context ctx, String apiKey) {
	}
}
