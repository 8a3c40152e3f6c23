/*
 * Wraps a live connection for account-level sharing events and exposes its roster, watch list,
 * presence and pace. Each tick turns the pending refresh bits into side effects. tickMenu acts
 * only when a client exists with no world loaded. Without a session, it ticks preset invitations
 * with the blank token and resets the connection.
 */
package com.rennotec.client.sharing;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

final class SharingAccountStream {
	private final SharingLiveConnection live = new SharingLiveConnection();
	private final SharingAuthService auth;

	Optional<List<SharingApiClient.Player>> roster(String token) { return live.rosterPlayers(token); }

	void watch(String token, List<String> names) { live.watch(token, names); }

	CompletableFuture<Boolean> presence(String token, SharingWorldContext context) {
		return live.sendPresence(token, context);
	}

	SharingAccountStream(SharingAuthService auth) { this.auth = auth; }

	boolean connected() { return live.connected(); }

	SharingStreamPace pace() { return live.pace(); }

	void reset() { live.reset(); }

	/**
	 * The connection is ticked before its refresh bits are taken, and preset invitations are
	 * ticked after the bits are routed.
	 */
	int tick(String token) {
		live.tick(token);
		int refresh = route(live.takeRefresh());
		PresetInvitations.get().tick(token);
		return refresh;
	}

	int tickMenu(Minecraft client) {
		if (client == null || client.level != null) return 0;
		String token = auth.sessionToken();
		if (token.isBlank()) {
			PresetInvitations.get().tick(token);
			live.reset();
			return 0;
		}
		return tick(token);
	}

	// Bit 4 invalidates presets; bit 8 triggers account revalidation and is consumed here.
	private int route(int refresh) {
		if ((refresh & 4) != 0) PresetSharingService.invalidate();
		if ((refresh & 8) != 0) { auth.requestRevalidation(); SharingOfferService.get().invalidate();
			ClientMessageService.get().request(); }
		// Callers get every bit except 8: for example, 12 is returned as 4.
		return refresh & ~8;
	}
}
