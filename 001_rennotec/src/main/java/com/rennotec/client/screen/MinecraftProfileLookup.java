/*
 * Turns a player name into a UUID through the public Minecraft profile web endpoint without ever
 * blocking the caller. The first resolve call for a name starts an asynchronous GET and returns
 * null, and later calls return the finished result, so callers poll, for example once per frame.
 * Each name is requested once per run, and every result stays cached, including a failure stored
 * as null.
 */
package com.rennotec.client.screen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

final class MinecraftProfileLookup {
	private static final URI PROFILE_API = com.rennotec.client.sharing.SharingBackend.host("https://api.mojang.com/users/profiles/minecraft/");
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(REQUEST_TIMEOUT).build();
	/**
	 * Keyed by the trimmed lowercase name, so "Steve" and " steve " share one future; entries are
	 * never removed.
	 */
	private static final ConcurrentMap<String, CompletableFuture<UUID>> LOOKUPS = new ConcurrentHashMap<>();

	private MinecraftProfileLookup() {}

	static UUID resolve(String username) {
		if (!WaypointPlayerSkinUtil.isLikelyMinecraftName(username))
			return null;
		String normalized = username.trim().toLowerCase(Locale.ROOT);
		CompletableFuture<UUID> lookup = LOOKUPS.computeIfAbsent(normalized, ignored -> request(username.trim()));
		// getNow(null) gives null both while the request is still pending and after it has failed.
		return lookup.getNow(null);
	}

	private static CompletableFuture<UUID> request(String username) {
		HttpRequest request = HttpRequest.newBuilder(PROFILE_API.resolve(username)).timeout(REQUEST_TIMEOUT).GET().build();
		return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
			.thenApply(response -> response.statusCode() == 200 ? parseUuid(response.body()) : null)
			.exceptionally(ignored -> null);
	}

	static UUID parseUuid(String body) {
		try {
			JsonObject profile = JsonParser.parseString(body).getAsJsonObject();
			return WaypointPlayerSkinUtil.parseUuidOrNull(profile.get("id").getAsString());
		} catch (RuntimeException ignored) {
			return null;
		}
	}
}
