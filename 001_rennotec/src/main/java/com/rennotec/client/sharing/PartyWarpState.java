/*
 * Holds the server's party warp state as an immutable record. parse reads it from JSON, and any
 * RuntimeException during parsing yields NONE. disabledReason checks power, leadership, the
 * leader's support and policy, permission, cooldown and pending state in that order, and returns
 * the first reason that applies, or an empty string. claimable decides whether a posted request
 * may be claimed.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;

/** Parsed, fail-safe party warp protocol state. Malformed data yields the disabled state. */
record PartyWarpState(boolean supported, boolean policyReady, boolean allowed,
		String leader, long cooldownUntil, String requestId, long requestExpiresAt) {
	static final PartyWarpState NONE = new PartyWarpState(false, false, false, "", 0, "", 0);

	static PartyWarpState parse(JsonObject value) {
		if (value == null) return NONE;
		try {
			return new PartyWarpState(
				flag(value, "supported"), flag(value, "policy_ready"), flag(value, "allowed"),
				string(value, "leader_username"), number(value, "cooldown_until_epoch_ms"),
				string(value, "request_id"), number(value, "request_expires_at_epoch_ms"));
		} catch (RuntimeException malformed) {
			return NONE;
		}
	}

	/** Empty when a warp may be requested, otherwise the reason it cannot. */
	String disabledReason(boolean powered, boolean connected, boolean localLeader,
			boolean localAllowed, String owner, long now, boolean pending) {
		if (!powered) return "This party is not powered by a Patreon member. Warp is unavailable.";
		// A local leader needs only the connection check; the server policy fields do not apply to
		// it.
		if (localLeader) return connected ? ""
			: "Your Hoplite party leadership must be confirmed before warping.";
		if (!connected || !supported || !policyReady || !leader.equalsIgnoreCase(owner))
			return "The party leader must be online with a compatible rennoTec client.";
		if (!allowed) return "The party leader has this feature disabled.";
		if (now < cooldownUntil) return "Party warp is on cooldown for "
			+ ((cooldownUntil - now + 999) / 1_000) + "s.";
		if (pending) return "Requesting party warp…";
		return "";
	}

	boolean claimable(String owner, long now) {
		// The request id must be exactly 32 lowercase hex characters, and the request must not
		// have expired.
		return supported && policyReady && allowed && leader.equalsIgnoreCase(owner)
			&& requestId.matches("[0-9a-f]{32}") && now < requestExpiresAt;
	}

	private static boolean flag(JsonObject value, String key) { return value.has(key)
		&& value.get(key).isJsonPrimitive() && value.getAsJsonPrimitive(key).isBoolean()
		&& value.get(key).getAsBoolean(); }
	private static String string(JsonObject value, String key) { return value.has(key)
		&& value.get(key).isJsonPrimitive() && value.getAsJsonPrimitive(key).isString()
		? value.get(key).getAsString() : ""; }
	private static long number(JsonObject value, String key) {
		// A missing key gives 0, which means no cooldown and a request expiry already in the past.
		return value.has(key) ? value.get(key).getAsLong() : 0;
	}
}
