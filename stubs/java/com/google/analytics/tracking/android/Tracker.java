/*
 * A stand-in for Google Analytics' Tracker. Events are dropped: nothing is recorded or sent.
 */
package com.google.analytics.tracking.android;

public class Tracker {
	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
	}
}
