/*
 * Keeps one static Otto Bus that every poster and subscriber shares.
 */
package com.caldalia.otto;

import com.squareup.otto.Bus;

/**
 * Holds the one bus the whole app posts on.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {
	}
}
