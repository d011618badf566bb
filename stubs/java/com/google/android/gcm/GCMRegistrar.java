/*
 * A stand-in for the GCM client's GCMRegistrar. There is no Google push service behind it: the
 * registration id and the "registered on server" flag live in SharedPreferences, and register /
 * unregister answer at once by sending the app's GCMIntentService (<package>.GCMIntentService)
 * the same REGISTRATION intent the push service would send.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String PREF_REG_ID = "regId";
	private static final String PREF_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Nothing to check: the stand-in needs no Google services on the device.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Nothing to check: the stand-in needs no GCM entries in the manifest.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Hands the app a newly generated registration id through its GCMIntentService.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = getServiceIntent(context, ACTION_REGISTRATION);
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	/**
	 * Tells the app's GCMIntentService that the current registration id is no longer valid.
	 */
	public static void unregister(Context context) {
		Intent intent = getServiceIntent(context, ACTION_REGISTRATION);
		// When nothing is stored, this sends "" as the unregistered value, which is not null, so
		// onUnregistered is still called.
		intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
		context.startService(intent);
	}

	public static void onDestroy(Context context) {
	}

	/**
	 * @return the registration id, or "" when the app is not registered
	 */
	public static String getRegistrationId(Context context) {
		// There is no app-version check here; GCMRegistrar clears the stored id after an app
		// update, but this stub keeps it.
		return getPrefs(context).getString(PREF_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		// The flag never expires here; in GCMRegistrar it reads as false once its lifespan has
		// passed.
		return getPrefs(context).getBoolean(PREF_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(PREF_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPrefs(context).edit().putString(PREF_REG_ID, regId).commit();
	}

	/**
	 * An intent for the app's GCMIntentService, which by convention is <package>.GCMIntentService.
	 */
	static Intent getServiceIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		return intent;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
