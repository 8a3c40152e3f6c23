/*
 * When the server policy forbids the mod, this turns off toggle-sneak and closes any open screen
 * from the mod's package, except the settings screen's developer page, then posts the rejection
 * toast. It also clears projected render waypoints and resets the sharing service's world state.
 * When the mod is allowed, it does nothing.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.screen.SettingsScreen;
import com.rennotec.client.sharing.WaypointSharingService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
public final class ServerPolicyEnforcement {
	private ServerPolicyEnforcement() {

	}

	/**
	 * allowsMod is read twice. A null client still reaches forceDisable, but the screen and
	 * waypoint cleanup is skipped.
	 */
	public static void apply(Minecraft client) {
		if (!ServerFeaturePolicy.allowsMod()) {
			ToggleSneakService.forceDisable(client);
		}
		if (ServerFeaturePolicy.allowsMod() || client == null) {
			return;
		}

		Screen screen = ClientScreenCompat.screen(client);
		// The developer page of the settings screen stays open. Any other screen whose class name
		// starts with "com.rennotec." is closed.
		boolean devControls = screen instanceof SettingsScreen settings
				&& settings.isDeveloperPageActive();
		if (!devControls
				&& screen != null
				&& screen.getClass().getName().startsWith("com.rennotec.")) {
			client.setScreen(null);
			ServerPolicyFeedback.rejectIfDisabled(client);
		}
		// This cleanup runs on every call while the mod is forbidden, even when no screen was
		// closed.
		WaypointsClient.clearProjectedRenderWaypoints();
		WaypointSharingService.get().onWorldDisconnect();
	}
}
