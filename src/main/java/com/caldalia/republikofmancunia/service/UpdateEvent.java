/*
 * Immutable bus message carrying one UpdateService report; UpdateServiceResultReceiver builds it
 * from the result code and bundle.
 */
package com.caldalia.republikofmancunia.service;

/**
 * Posted on the bus while a section is updated. States: 1 refreshing, 2 error (mErrorCode 2 no
 * network, 3 fetch failed, 4 other), 3 data in memory, 4 primary images cached, 5 image progress,
 * 6 done.
 */
public class UpdateEvent {

	/**
	 * For a summary, this is the summary's own id, not its sections' ids.
	 */
	public final String mSectionId;
	public final int mState;
	public final int mErrorCode;
	/** Percent, 0 to 100. */
	public final int mProgress;

	public UpdateEvent(String sectionId, int state, int errorCode, int progress) {
		mSectionId = sectionId;
		mState = state;
		mErrorCode = errorCode;
		mProgress = progress;
	}
}
