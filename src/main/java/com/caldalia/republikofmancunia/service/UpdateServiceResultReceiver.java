/*
 * Turns each UpdateService report back into an UpdateEvent and posts it on the shared bus through
 * the handler, so subscribers always receive it on the handler's thread.
 */
package com.caldalia.republikofmancunia.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.caldalia.otto.BusProvider;

/**
 * Receives UpdateService's reports and posts each as an UpdateEvent on the bus, on the thread of
 * the given Handler (the UI thread, where it is made).
 */
public class UpdateServiceResultReceiver extends ResultReceiver {

	private final Handler mHandler;

	public UpdateServiceResultReceiver(Handler handler) {
		super(handler);
		// Kept for posting the event.
		mHandler = handler;
	}

	/**
	 * @param resultCode the UpdateEvent state
	 */
	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Bundle.getInt gives 0 for a missing key, so absent codes read as 0.
		final UpdateEvent event = new UpdateEvent(
				resultData.getString(UpdateService.RESULT_SECTION_ID),
				resultCode,
				resultData.getInt(UpdateService.RESULT_ERROR_CODE),
				resultData.getInt(UpdateService.RESULT_PROGRESS));

		// Posted through the handler as well, since the bus only takes posts on the UI thread and
		// not every host delivers a result on the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.getInstance().post(event);
			}
		});
	}
}
