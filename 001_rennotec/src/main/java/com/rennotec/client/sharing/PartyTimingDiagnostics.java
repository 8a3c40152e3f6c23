/*
 * Adds an optional timing stamp to outgoing party folder JSON and reports latency lines in chat.
 * begin returns the folder to send: the caller's own object when disabled, or a deep copy carrying
 * origin, id, send time and queue time under FIELD. acknowledged reports the sender's round trip.
 * On receipt, extract removes and checks the stamp, and received turns a stamp from another client
 * into an apply-latency message.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.dev.DeveloperDiagnostics;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Non-secret timing diagnostics for isolating party sync latency. Disabled
 * clients never modify the wire document. Enabled clients add only
 * {@code _party_timing}, which is removed again when a folder is extracted.
 */
final class PartyTimingDiagnostics {
	static final String FIELD = "_party_timing";

	private final BooleanSupplier enabled;
	/**
	 * A random id per instance, so a client ignores its own stamps when the server echoes them
	 * back.
	 */
	private final String origin = UUID.randomUUID().toString();
	/**
	 * Holds the last stamp id reported, so the same stamp is not reported twice.
	 */
	private String lastReceived = "";

	PartyTimingDiagnostics() { this(DeveloperDiagnostics::showPartyTiming); }
	PartyTimingDiagnostics(BooleanSupplier enabled) { this.enabled = enabled; }

	Upload begin(JsonObject folder) { return begin(folder, 0L); }

	Upload begin(JsonObject folder, long queuedMs) {
		// A null stamp marks the upload as untimed, and acknowledged then prints nothing.
		if (!enabled.getAsBoolean()) return new Upload(folder, null, 0);
		Stamp stamp = new Stamp(origin, UUID.randomUUID().toString(),
			System.currentTimeMillis(), queuedMs);
		// The stamp goes on a copy, so the caller's folder never carries the field.
		JsonObject wire = folder.deepCopy();
		JsonObject metadata = new JsonObject();
		metadata.addProperty("origin", stamp.origin());
		metadata.addProperty("id", stamp.id());
		metadata.addProperty("sent_at_ms", stamp.sentAtMs());
		metadata.addProperty("queued_ms", stamp.queuedMs());
		wire.add(FIELD, metadata);
		// nanoTime gives a monotonic start for elapsedMs, unlike the wall-clock send time sent
		// over the wire.
		return new Upload(wire, stamp, System.nanoTime());
	}

	void acknowledged(Minecraft client, Upload upload, long elapsedMs, long revision) {
		if (upload.stamp() == null) return;
		chat(client, "r" + revision + " queued: " + upload.stamp().queuedMs()
			+ " ms; server acknowledged: " + elapsedMs + " ms (round trip)");
	}

	void applied(Minecraft client, SharingApiClient.WaypointParty party) {
		String result = received(party.timing(), party.revision(), System.currentTimeMillis());
		if (result != null) chat(client, result);
	}

	String received(Stamp stamp, long revision, long nowMs) {
		if (!enabled.getAsBoolean() || stamp == null || origin.equals(stamp.origin())
				|| lastReceived.equals(stamp.id())) return null;
		// The id is stored before the age checks, so a stale stamp is skipped again on later
		// calls.
		lastReceived = stamp.id();
		long elapsed = nowMs - stamp.sentAtMs();
		// Ignore pre-existing server state instead of reporting a historical edit as fresh.
		if (elapsed > 60_000L) return null;
		if (elapsed < 0L) return "r" + revision
			+ " recipient applied: timing unavailable (clocks differ)";
		// Example: sent at 10_000, applied at 10_300, queued 150 gives "~450 ms (change to apply:
		// 150 queued + ~300 delivery; clock-based)".
		return "r" + revision + " recipient applied: ~" + (elapsed + stamp.queuedMs())
			+ " ms (change to apply: " + stamp.queuedMs()
			+ " queued + ~" + elapsed + " delivery; clock-based)";
	}

	static Stamp extract(JsonObject folder) {
		if (folder == null) return null;
		// remove strips the field from the folder even when the stamp then turns out to be
		// invalid.
		JsonElement element = folder.remove(FIELD);
		if (element == null || !element.isJsonObject()) return null;
		try {
			JsonObject metadata = element.getAsJsonObject();
			// A missing key makes get return null and throw, and a string that is not a UUID
			// throws from fromString; both end in the catch and give null.
			String origin = UUID.fromString(metadata.get("origin").getAsString()).toString();
			String id = UUID.fromString(metadata.get("id").getAsString()).toString();
			long sentAt = metadata.get("sent_at_ms").getAsLong();
			long queuedMs = metadata.has("queued_ms") ? metadata.get("queued_ms").getAsLong() : 0L;
			// The upper bound on queued time is 24 hours in milliseconds.
			if (sentAt <= 0L || queuedMs < 0L || queuedMs > 86_400_000L) return null;
			return new Stamp(origin, id, sentAt, queuedMs);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private static void chat(Minecraft client, String text) {
		ClientMessageCompat.chat(client, Component.literal("[Party timing] " + text));
	}

	record Stamp(String origin, String id, long sentAtMs, long queuedMs) {}
	record Upload(JsonObject folder, Stamp stamp, long startedNanos) {
		/**
		 * Meaningful only when begin was enabled; an untimed upload has startedNanos 0.
		 */
		long elapsedMs() { return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedNanos); }
	}
}
