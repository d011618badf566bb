package com.caldalia.republikofmancunia;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to broadcast push registration status messages.
 */
public final class CommonUtilities {
	
	/**
	 * Log tag.
	 */
	static final String TAG = "GCMLibrary";

    /**
     * Reason codes are sent in EXTRA_REASON. RegistrationActivity switches on them, so each value
     * must stay distinct.
     */
    public static final int REASON_REGISTERED = 1;
    public static final int REASON_UNREGISTERED = 2;
    public static final int REASON_ERROR = 3;
    public static final int REASON_MESSAGE = 4;
    public static final int REASON_GCM_RECOVERABLE_ERROR = 5;
    public static final int REASON_GCM_DELETED = 6;
    public static final int REASON_REGISTERING = 7;
    public static final int REASON_REGISTRATION_ERROR = 8;
    public static final int REASON_UNREGISTER_ERROR = 9;
    public static final int REASON_GCM_UNREGISTERED = 10;
    public static final int REASON_GCM_REGISTERED = 11;

    // Push server registration url
    static final String SERVER_URL = "http://push.appvendor.example";
    
    // Intent used to display a message in the screen.
    static final String DISPLAY_MESSAGE_ACTION =
            "com.caldalia.gcm.DISPLAY_MESSAGE";

    // Intent's extra that contains the message to be displayed.
    static final String EXTRA_MESSAGE = "message";
    /**
     * Extra key holding the int reason code.
     */
    static final String EXTRA_REASON = "reason";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param reason reason of the message
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, int reason, String message) {
        // The broadcast is implicit, so any receiver registered for DISPLAY_MESSAGE_ACTION gets
        // it, such as RegistrationActivity while it is open.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_REASON, reason);
        context.sendBroadcast(intent);
    }
}
