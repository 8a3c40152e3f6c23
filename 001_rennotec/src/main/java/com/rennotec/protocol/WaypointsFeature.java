/*
 * Gives each waypoint feature a single-bit int mask, so features can be combined into one int.
 */
package com.rennotec.protocol;

public enum WaypointsFeature {
	ENTIRE_MOD(0),
	SNEAK_MODIFICATIONS(1),
	SIGN_MODIFICATIONS(2);

	private final int mask;

	WaypointsFeature(int bit) {
		this.mask = 1 << bit;
	}

	public int mask() {
		return this.mask;
	}
}
