/*
 * Brings push registration in line with the boolean intended state passed in the launch intent. It
 * then finishes with RESULT_FIRST_USER when push ends up enabled and RESULT_CANCELED otherwise,
 * after a short on-screen message. The device counts as registered only when a registration id
 * exists locally and the server flag is set. Enabling while unregistered starts registration and
 * waits for reason-coded broadcasts from the service; disabling while registered runs server and
 * push unregistration in a background task.
 */
package com.caldalia.republikofmancunia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappConfigBase;
import com.caldalia.logging.LogIt;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Turns push notifications on or off and reports the outcome as the activity result.
 */
public class RegistrationActivity extends Activity {
	public static final String BUNDLE_INTENDED_STATE = "com.caldalia.extras.intendedstate";
	public static final boolean PUSH_ENABLED = true;
	public static final boolean PUSH_DISABLED = false;

    private TextView mDisplay;
    private AsyncTask<Void, Void, Void> mRegisterTask;
    
    /** regId used by the application to register at GCM. Application should
     *  send this reg Id to server where it can be used to send messages
     * to registered clients.
     */
    private String mRegId;
    /**
     * Starts true only for a non-empty local id that is also marked registered on the server.
     * Broadcasts and the background task update it, and its value is reported when a generic error
     * arrives.
     */
    private boolean mAlreadyRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Make sure the device has the proper dependencies.
        checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
        checkNotNull(EncappConfigBase.getGCM_SENDER_ID(), "SENDER_ID");
        // These checks throw instead of returning when the device or manifest cannot support push,
        // so the activity fails before showing anything.
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);

        setContentView(R.layout.gcm_activity);
        mDisplay = (TextView) findViewById(R.id.display);
        // Registered before any registration starts, so no status broadcast is missed; onDestroy
        // unregisters it.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        Bundle extras = getIntent().getExtras();
		// A missing key reads as false, which means turn push off.
		boolean pushEnabled = extras.getBoolean(BUNDLE_INTENDED_STATE);
        mRegId = GCMRegistrar.getRegistrationId(this);
        mAlreadyRegistered = (mRegId != null && !mRegId.equals(""));
        if (mAlreadyRegistered) {
			mAlreadyRegistered = GCMRegistrar.isRegisteredOnServer(this);
        }
		// When the current state already matches the request the activity finishes at once; only a
		// mismatch does any work.
		if (pushEnabled) {
			if (mAlreadyRegistered) {
				sendResult(true);
			} else {
				startRegistrationGoogle();
			}
		} else {
			if (!mAlreadyRegistered) {
				sendResult(false);
			} else {
				unregisterInBackground();
			}
		}
    }

	private void sendResult(boolean pushEnabled) {
		sendResult(pushEnabled, "push notifications " + (pushEnabled ? "enabled" : "disabled"));
	}

	private void sendResult(boolean pushEnabled, String toastText) {
		Crouton.makeText(RegistrationActivity.this, toastText, Style.CONFIRM).show();
		// The result code carries the outcome: RESULT_FIRST_USER for enabled and RESULT_CANCELED
		// for disabled.
		setResult(pushEnabled ? RESULT_FIRST_USER : RESULT_CANCELED);
		finish();
	}

	private void startRegistrationGoogle() {
		GCMRegistrar.register(this, EncappConfig.getGCM_SENDER_ID());
	}

    /**
     * Receives registration status messages
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        // Each status text is shown in the display view before the reason code is handled. Reasons
        // without a case are only displayed and leave the activity open.
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            int reason = intent.getExtras().getInt(CommonUtilities.EXTRA_REASON);
			LogIt.logI("received message " + reason + ": " + newMessage);
			mDisplay.setText(newMessage);

			switch (reason) {
		        case (CommonUtilities.REASON_REGISTERED): {
                    mAlreadyRegistered = true;
                    sendResult(PUSH_ENABLED);
                    break;
                }
                case (CommonUtilities.REASON_UNREGISTERED): {
                    mAlreadyRegistered = false;
                    sendResult(PUSH_DISABLED);
                    break;
                }
                case (CommonUtilities.REASON_ERROR): {
					sendResult(mAlreadyRegistered, "Failed, please try later");
                    break;
                }
				case (CommonUtilities.REASON_GCM_REGISTERED): {
					callbackGCMRegistrationFinished();
					break;
				}
				case (CommonUtilities.REASON_REGISTRATION_ERROR): {
					sendResult(PUSH_DISABLED, "Failed to turn on push notifications, try later");
					break;
				}
				case (CommonUtilities.REASON_UNREGISTER_ERROR): {
					sendResult(PUSH_ENABLED, "Failed to turn off push notifications, try later");
					break;
				}
			}
        }
    };

    private void registerInBackground() {
		final Activity activity = this;
		mRegisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Register with server.
				mRegId = GCMRegistrar.getRegistrationId(RegistrationActivity.this);
				if (mRegId == null || mRegId.equals("")){
					LogIt.logE("RegId is blank on registration");
				}
				mAlreadyRegistered = ServerUtilities.register(activity, mRegId);
				if (!mAlreadyRegistered) {
					// serious problem reported by ServerUtilities
					GCMRegistrar.unregister(activity);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mRegisterTask = null;
				sendResult(mAlreadyRegistered);
			}
		};
		mRegisterTask.execute(null, null, null);
	}

	private void unregisterInBackground() {
		final Activity activity = this;
		mRegisterTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ServerUtilities.unregister(activity, mRegId);
				// The flag is cleared whatever the server call did, so this task always reports
				// push as disabled.
				mAlreadyRegistered = false;
				GCMRegistrar.unregister(activity);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mRegisterTask = null;
				sendResult(mAlreadyRegistered);
			}
		};
		mRegisterTask.execute(null, null, null);
	}
    
    @Override
    protected void onDestroy() {
        if (mRegisterTask != null) {
            // Cancelling with interruption means onPostExecute is not run, so sendResult is not
            // called on a destroyed activity.
            mRegisterTask.cancel(true);
        }
        Crouton.cancelAllCroutons();
        unregisterReceiver(mHandleMessageReceiver);
        try {
			// Exceptions from this cleanup are ignored so that super.onDestroy still runs.
			GCMRegistrar.onDestroy(this);
		} catch (Exception ignored) {
		}
        super.onDestroy();
    }

    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            // The error_config message is formatted with the missing setting's name, such as
            // "SENDER_ID".
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }

	private void callbackGCMRegistrationFinished() {
		// Only reloads mRegId; it does not finish the activity.
		mRegId = GCMRegistrar.getRegistrationId(this);
	}

}
