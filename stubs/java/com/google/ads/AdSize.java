/*
 * A stand-in for AdMob's AdSize, holding the one size the app asks for.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
