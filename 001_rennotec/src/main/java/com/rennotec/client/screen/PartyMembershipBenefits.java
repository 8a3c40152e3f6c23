/*
 * Holds the text and pixel sizes for the party membership offer that the benefits renderer draws.
 */
package com.rennotec.client.screen;

import java.util.List;

final class PartyMembershipBenefits {
	static final String PRICE = "$3";
	static final String PRICE_NOTE = "covers your whole party";
	/**
	 * Each perk is matched by index to an icon in the renderer's ICONS array, so a fourth perk
	 * needs a fourth icon.
	 */
	static final List<String> PERKS = List.of("Live waypoints for every party member", "Share waypoints outside Hoplite", "Early access to mods and releases");
	static final String TIER_NOTE = "Perks vary by membership tier.";
	static final String BILLING = "Choose your tier on Patreon. Billed monthly.";
	static final int PRICE_HEIGHT = 44;
	static final int ICON_SIZE = 16;
	static final int ICON_SPACE = 24;

	private PartyMembershipBenefits() {}

	static String action() {
		return "Power my party for " + PRICE + " a month";
	}
}
