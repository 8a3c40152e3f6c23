/*
 * Turns a server's restriction bitmask into player-facing text: statusLines lists every
 * restriction whose bit is set, in enum order, under one header, while notificationText gives a
 * shorter summary.
 */
package com.rennotec.client;

import com.rennotec.protocol.WaypointsFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WUtilityRestrictions {
	private WUtilityRestrictions() {
	}

	public static String label(WaypointsFeature feature) {
		return switch (feature) {
			case ENTIRE_MOD -> "Disable rennoTec";
			case SNEAK_MODIFICATIONS -> "Disable non-vanilla sneak features";
			case SIGN_MODIFICATIONS -> "Disable sign-popup suppression";
		};
	}

	public static List<String> statusLines(int mask) {
		List<String> lines = new ArrayList<>();
		for (WaypointsFeature feature : WaypointsFeature.values()) {
			if ((mask & feature.mask()) != 0) {
				lines.add("- " + label(feature));
			}
		}
		// The header goes in at index 0 after the loop so it can depend on whether any bit
		// matched; a mask of 0 yields only the unrestricted line.
		lines.add(0, lines.isEmpty()
				? "rennoTec is unrestricted on this server."
				: "The following W Utilities restrictions are enabled:");
		return List.copyOf(lines);
	}

	public static String notificationText(int mask) {
		List<String> disabled = new ArrayList<>();
		// ENTIRE_MOD hides the finer bits: a mask with all three bits set lists only rennoTec.
		if ((mask & WaypointsFeature.ENTIRE_MOD.mask()) != 0) {
			disabled.add("rennoTec");
		} else {
			if ((mask & WaypointsFeature.SNEAK_MODIFICATIONS.mask()) != 0) {
				disabled.add("Non-vanilla sneak features");
			}
			if ((mask & WaypointsFeature.SIGN_MODIFICATIONS.mask()) != 0) {
				disabled.add("Sign-popup suppression");
			}
		}
		// An empty string means nothing is disabled; with only the sneak and sign bits set, the
		// text ends "- Non-vanilla sneak features\n- Sign-popup suppression".
		return disabled.isEmpty() ? "" : "Disabled on this server:\n\n- " + String.join("\n- ", disabled);
	}
}
