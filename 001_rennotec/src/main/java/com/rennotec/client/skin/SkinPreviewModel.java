/*
 * Reads the skin model name, "slim" or "default", from a profile's base64 JSON textures properties
 * and memoizes it per profile in a synchronized weak map. Repeated lookups skip decoding, and
 * entries go away once a profile is no longer reachable.
 */
package com.rennotec.client.skin;

import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

final class SkinPreviewModel {
	private static final Map<GameProfile, Optional<String>> MODELS = new WeakHashMap<>();

	private SkinPreviewModel() {}

	/** Caches the model per profile; malformed entries are cached as absent. */
	static synchronized String fromProfile(GameProfile profile) {
		if (profile == null) return null;
		// Optional wraps a null result so that a profile with no valid model is stored too;
		// computeIfAbsent records no mapping for null and would decode again on every call.
		return MODELS.computeIfAbsent(profile, key -> Optional.ofNullable(readProfile(key))).orElse(null);
	}

	private static String readProfile(GameProfile profile) {
		for (var property : profile.properties().get("textures")) {
			var model = decode(property.value());
			if (model != null) return model;
		}
		return null;
	}

	static String decode(String encoded) {
		try {
			var root = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject();
			var skin = root.getAsJsonObject("textures").getAsJsonObject("SKIN");
			if (skin == null || !skin.has("url")) return null;
			// A skin with a url but no metadata, or no model inside it, counts as the default
			// model; any model string other than the two known names gives null.
			if (!skin.has("metadata")) return "default";
			JsonObject metadata = skin.getAsJsonObject("metadata");
			if (!metadata.has("model")) return "default";
			var value = metadata.get("model").getAsString();
			return value.equals("slim") || value.equals("default") ? value : null;
		} catch (RuntimeException invalid) {
			return null;
		}
	}
}
