/*
 * Formats an offline countdown, decides when that countdown is shown, and builds connection
 * tooltip lines for a party member; deadlines and disconnect state come from the party
 * integration.
 */
package com.rennotec.client.screen;

import com.rennotec.client.hoplite.HoplitePartyIntegration;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

final class PartyMemberPresence {
	private PartyMemberPresence() {}

	static String offlineLabel(long offlineUntilMs, long nowMs) {
		if (offlineUntilMs <= 0L)
			return "";
		// Rounds up to whole seconds: 61,001 ms left gives 62 s, shown as "Offline [1m 2s]"; a
		// deadline already passed clamps to 0m 0s.
		long seconds = Math.max(0L, (offlineUntilMs - nowMs + 999L) / 1000L);
		return "Offline [" + (seconds / 60L) + "m " + (seconds % 60L) + "s]";
	}

	static long visibleOfflineUntil(String username, boolean rennotecConnected) {
		long deadline = HoplitePartyIntegration.offlineUntil(username);
		return visibleOfflineUntil(deadline, HoplitePartyIntegration.disconnectConfirmed(username), rennotecConnected);
	}

	static long visibleOfflineUntil(long deadline, boolean disconnectConfirmed, boolean rennotecConnected) {
		// A positive deadline is shown only once the disconnect is confirmed or rennotecConnected
		// is false; 0 means hide it.
		return deadline > 0L && (disconnectConfirmed || !rennotecConnected) ? deadline : 0L;
	}

	static List<Component> tooltip(boolean rennotecUser, boolean connected, boolean paid) {
		if (!rennotecUser || !connected)
			return List.of(Component.literal("rennoTec not connected").withStyle(ChatFormatting.GRAY));
		return List.of(Component.literal("rennoTec Connected").withStyle(ChatFormatting.GREEN),
			Component.literal(paid ? "Patreon Active" : "Free User").withStyle(paid ? ChatFormatting.GOLD : ChatFormatting.GRAY));
	}
}
