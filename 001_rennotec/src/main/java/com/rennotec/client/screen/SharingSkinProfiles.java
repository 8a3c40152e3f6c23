/*
 * Caches an async fetch of the client's own GameProfile in a map keyed by UUID, and offers helpers
 * to read a profile's id, check for a textures property, and decide whether a username or UUID
 * refers to that local profile.
 */
package com.rennotec.client.screen;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

@Environment(EnvType.CLIENT)
final class SharingSkinProfiles {
	/**
	 * Entries are never removed; a failed fetch completes with null and stays cached, so it is not
	 * retried.
	 */
	private static final Map<UUID, CompletableFuture<GameProfile>> LOCAL_PROFILES =
			new ConcurrentHashMap<>();

	private SharingSkinProfiles() {
	}

	/**
	 * Never blocks. Returns null while the fetch is pending or after it failed. The uuid only keys
	 * the cache; the value comes from minecraft.getGameProfile.
	 */
	static GameProfile localProfile(Minecraft minecraft, UUID uuid) {
		return LOCAL_PROFILES
				.computeIfAbsent(uuid, ignored ->
						CompletableFuture.supplyAsync(minecraft::getGameProfile)
								.exceptionally(error -> null))
				.getNow(null);
	}

	static boolean localPending(UUID uuid) {
		CompletableFuture<GameProfile> future = LOCAL_PROFILES.get(uuid);
		return future != null && !future.isDone();
	}

	static UUID id(GameProfile profile) {
		return profile.id();
	}

	static boolean hasTextures(GameProfile profile) {
		if (profile == null) return false;
		return profile.properties().containsKey("textures");
	}

	/**
	 * A verified UUID decides alone. Only without one does the check fall back to a
	 * case-insensitive name match.
	 */
	static boolean isLocal(String username, UUID verifiedUuid, GameProfile local) {
		if (local == null) return false;
		if (verifiedUuid != null) return verifiedUuid.equals(id(local));
		return local.name().equalsIgnoreCase(username);
	}
}
