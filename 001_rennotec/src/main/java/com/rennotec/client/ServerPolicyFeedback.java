/*
 * Turns server restriction masks into warning toasts posted under one fixed topic; an empty
 * notification text clears that topic instead. It also offers a check that posts the disabled
 * notice whenever the mod is forbidden.
 */
package com.rennotec.client;

import com.rennotec.client.screen.UiToast;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

@Environment(EnvType.CLIENT)
public final class ServerPolicyFeedback {
	public static final String DISABLED_MESSAGE =
			"rennoTec is disabled by the server.";

	private static final String TOPIC = "restrictions";

	private ServerPolicyFeedback() {

	}

	/**
	 * Compares the rendered texts rather than the masks, so two different masks that give the same
	 * text post nothing.
	 */
	public static void policyChanged(int previousMask, int mask) {
		String message = WUtilityRestrictions.notificationText(mask);
		if (message.equals(WUtilityRestrictions.notificationText(previousMask))) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!message.isEmpty()) {
			show(message, now);
		} else {
			UiToast.clear(TOPIC);
		}
	}

	private static void show(String message, long now) {
		UiToast.post(
				TOPIC,
				"wUtilities",
				message,
				UiToast.Level.WARN,
				UiToast.Icon.RESTRICTION,
				now
		);
	}

	/**
	 * Returns false when the mod is allowed. Otherwise it posts the notice built from the current
	 * disabled mask and returns true.
	 */
	public static boolean rejectIfDisabled(Minecraft client) {
		if (ServerFeaturePolicy.allowsMod()) {
			return false;
		}
		show(
				WUtilityRestrictions.notificationText(ServerFeaturePolicy.disabledMask()),
				System.currentTimeMillis()
		);
		return true;
	}
}
