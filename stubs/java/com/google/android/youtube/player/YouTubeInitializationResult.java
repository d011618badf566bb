/*
 * A stand-in for the YouTube player API's YouTubeInitializationResult: why a player could not be
 * set up. The stand-in player always initializes, so it never hands one out.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	;

	public boolean isUserRecoverableError() {
		// This is always false; YouTube's version is true for errors the user can fix.
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(toString()).create();
	}
}
