/*
 * A stand-in for the GCM client's GCMBroadcastReceiver: it passes the push broadcasts (RECEIVE,
 * REGISTRATION) on to the app's GCMIntentService (<package>.GCMIntentService).
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = GCMRegistrar.getServiceIntent(context, intent.getAction());
		service.putExtras(intent);
		// No wake lock is taken before the hand-off, unlike GCM's receiver.
		context.startService(service);
	}
}
