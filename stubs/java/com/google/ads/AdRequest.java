/*
 * A stand-in for AdMob's AdRequest: an empty request, as the app only ever makes a generic one.
 */
package com.google.ads;

public class AdRequest {
	/**
	 * Why no ad came. The stand-in never reports one.
	 */
	public enum ErrorCode {
	}

	public AdRequest() {
	}
}
