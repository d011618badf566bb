/*
 * Sends the device's GCM id to the push server's register or unregister endpoint as a form POST.
 * It then records the outcome in GCMRegistrar and shows a message through CommonUtilities. post
 * does the HTTP work and throws IOException on any failure, including a status other than 200;
 * register and unregister turn that into an error message. The registered-on-server flag changes
 * only after a POST has succeeded.
 */
package com.caldalia.republikofmancunia;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.logging.LogIt;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registers and unregisters the device's GCM id with the push server. The calls block, so they
 * run off the UI thread (GCMIntentService, RegistrationActivity's AsyncTask).
 */
public final class ServerUtilities {

	/**
	 * Registers the device on the push server.
	 *
	 * @return whether the server took the registration
	 */
	public static boolean register(Context context, String regId) {
		LogIt.logI("Registering device (regId = " + regId + ")");
		try {
			post(CommonUtilities.SERVER_URL + "/register", regId);
		} catch (IOException e) {
			LogIt.logE("Failed to register on the push server", e);
			CommonUtilities.displayMessage(context, CommonUtilities.REASON_REGISTRATION_ERROR,
					"Could not register device on the push server: " + e.getMessage());
			return false;
		}
		// Reached only after a 200, so a true flag means the server accepted the id.
		GCMRegistrar.setRegisteredOnServer(context, true);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_REGISTERED,
				"Device registered on the push server");
		return true;
	}

	/**
	 * Unregisters the device from the push server.
	 */
	public static void unregister(Context context, String regId) {
		LogIt.logI("Unregistering device (regId = " + regId + ")");
		try {
			post(CommonUtilities.SERVER_URL + "/unregister", regId);
		} catch (IOException e) {
			// GCM has already dropped the id, so the server's next message to it fails and the
			// server drops it too.
			LogIt.logE("Failed to unregister from the push server", e);
			CommonUtilities.displayMessage(context, CommonUtilities.REASON_UNREGISTER_ERROR,
					"Could not unregister device from the push server: " + e.getMessage());
			// Returns without clearing the registered flag.
			return;
		}
		GCMRegistrar.setRegisteredOnServer(context, false);
		CommonUtilities.displayMessage(context, CommonUtilities.REASON_UNREGISTERED,
				"Device unregistered from the push server");
	}

	/**
	 * POSTs regId and the app id as a form; any answer but 200 is an IOException.
	 */
	private static void post(String endpoint, String regId) throws IOException {
		// Both values are URL-encoded, so an '&' or '=' inside them cannot split the form fields.
		String body = "regId=" + URLEncoder.encode(regId, "UTF-8")
				+ "&appId=" + URLEncoder.encode(EncappConfig.getGcmAppId(), "UTF-8");
		byte[] bytes = body.getBytes("UTF-8");

		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The body is streamed with a Content-Length equal to its byte count, which is why the
			// bytes are built first rather than the string's length being used.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			// The body is written and closed before the response code is read.
			out.close();

			int status = conn.getResponseCode();
			if (status != 200) {
				throw new IOException("Post to " + endpoint + " failed with error code " + status);
			}
		} finally {
			// Runs on success and on exception alike, releasing the connection.
			conn.disconnect();
		}
	}
}
