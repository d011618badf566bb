/*
 * Draws 0 to 99 from one shared Random: below ourThreshold returns ourId, otherwise theirId, so 0
 * always gives theirId and 100 or more always ourId.
 */
package com.caldalia.ads;

import java.util.Random;

/**
 * Picks which ad unit a screen shows.
 */
public class Avertising {

	private static final Random RANDOM = new Random();

	/**
	 * ourThreshold is the percentage of requests that get our id; the rest get theirs. A null id
	 * means no ad, so with both ids null no ad is ever shown.
	 */
	public static String getAdvertiserId(String theirId, int ourThreshold, String ourId) {
		if (RANDOM.nextInt(100) < ourThreshold) {
			return ourId;
		}
		return theirId;
	}
}
