/*
 * Lists, sends, accepts and declines shared label presets for the session captured when the
 * service is built. Every call goes through request, which will not send, or use a reply, unless
 * currentAccount still holds. It also turns HTTP status codes into user-facing messages. The
 * static revision counter goes up after a decline, after an acknowledged accept, or on an outside
 * invalidate. Accepting installs the server payload on the Minecraft client thread and then
 * acknowledges it.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennotec.client.LiveBackupRestore;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.SharedPresetSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

public final class PresetSharingService {
	/**
	 * Shared by every instance and only ever increases, so callers compare a saved revision() with
	 * the current one to notice preset changes.
	 */
	private static final AtomicLong REVISION = new AtomicLong();

	private final SharingHttpTransport transport = SharingHttpTransport.production(SharingBackend.endpoint("/api/v3/sharing/"));
	/**
	 * The restore generation and token are captured once, and currentAccount compares them with
	 * live values, so a new instance is needed after a login change or a restore.
	 */
	private final long restoreGeneration = LiveBackupRestore.generation();
	private final String token;
	/**
	 * Username at construction, passed as the owner when an accepted preset is installed.
	 */
	private final String account;

	public static void invalidate() {
		REVISION.incrementAndGet();
	}

	public static long revision() {
		return REVISION.get();
	}

	public PresetSharingService() {
		token = SharingAuthService.get().sessionToken();
		account = SharingAuthService.get().snapshot().minecraftUsername();
	}

	public boolean currentAccount() {
		return !SharingAvailability.blocked()
				&& restoreGeneration == LiveBackupRestore.generation()
				&& !token.isBlank()
				&& token.equals(SharingAuthService.get().sessionToken());
	}

	public record Request(String id, String sender, String name, JsonObject payload) {}

	/**
	 * The id is joined into the URL route, so anything other than exactly 32 lowercase hex
	 * characters, including null or uppercase, is rejected first.
	 */
	static void validateDeliveryId(String id) {
		if (id == null || !id.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid preset request identity.");
	}

	public CompletableFuture<List<Request>> inbox() {
		return request("presets", "GET", null).thenApply(PresetSharingService::parseInbox);
	}

	/**
	 * The whole inbox is rejected if the requests array is missing or has more than 32 entries. An
	 * entry that is not an object, lacks id, sender_username or preset_name, or has a bad id
	 * throws and fails the whole future rather than being skipped. A missing or non-object payload
	 * becomes an empty object, and the returned list cannot be modified.
	 */
	static List<Request> parseInbox(JsonObject root) {
		List<Request> result = new ArrayList<>();
		JsonArray values = root.getAsJsonArray("requests");
		if (values == null || values.size() > 32) throw new IllegalStateException("Invalid preset inbox.");
		for (JsonElement entry : values) {
			JsonObject value = entry.getAsJsonObject();
			String id = value.get("id").getAsString();
			validateDeliveryId(id);
			JsonObject payload = value.has("payload") && value.get("payload").isJsonObject()
					? value.getAsJsonObject("payload") : new JsonObject();
			result.add(new Request(id, value.get("sender_username").getAsString(), value.get("preset_name").getAsString(), payload.deepCopy()));
		}
		return List.copyOf(result);
	}

	/**
	 * A bad target fails locally without a network call: "Steve_01" passes, but "ab" (too short)
	 * or "a-b" (hyphen) fail. The server reply body is discarded and replaced by a fixed
	 * confirmation.
	 */
	public CompletableFuture<String> send(String requestId, String target, String name, JsonObject snapshot) {
		if (target == null || !target.matches("[A-Za-z0-9_]{3,16}")) {
			return CompletableFuture.failedFuture(new IllegalArgumentException("Enter the exact Minecraft username (3\u201316 letters, numbers or underscores)."));
		}
		JsonObject references = SharedPresetSnapshot.forSend(snapshot);
		JsonObject body = new JsonObject();
		body.addProperty("request_id", requestId);
		body.addProperty("target_username", target);
		body.addProperty("preset_name", name);
		body.add("payload", references);
		return request("presets", "POST", body).thenApply(value -> "Preset sent. They have 2 minutes to accept the invitation in Settings.");
	}

	/**
	 * Accepting posts to accept and then, on the client thread, checks the account again and
	 * installs the returned payload. It then posts to ack. The future completes with the preset
	 * name only after the ack succeeds, and it fails if the check, the install or the ack fails.
	 */
	public CompletableFuture<String> respond(Request item, boolean accept) {
		validateDeliveryId(item.id());
		String route = "presets/" + item.id();
		if (!accept) return request(route + "/reject", "POST", new JsonObject()).thenApply(value -> {
			invalidate();
			return "Preset declined.";
		});
		return request(route + "/accept", "POST", new JsonObject()).thenCompose(value -> {
			CompletableFuture<String> installed = new CompletableFuture<>();
			Minecraft.getInstance().execute(() -> {
				try {
					// The account may have changed between the accept reply and this task running,
					// so it is checked again before anything is installed.
					if (!currentAccount()) throw new IllegalStateException("Client data changed. Reopen the invitation.");
					LabelPreset preset = SharedPresetSnapshot.install(value.getAsJsonObject("payload"), account, item.id());
					request(route + "/ack", "POST", new JsonObject()).whenComplete((ignored, ackFailure) -> {
						if (ackFailure != null) installed.completeExceptionally(ackFailure);
						else {
							PresetSharingService.invalidate();
							installed.complete("Added to My presets: " + preset.name);
						}
					});
				} catch (Exception error) { installed.completeExceptionally(error); }
			});
			return installed;
		});
	}

	/**
	 * The account is checked before sending and again when the reply arrives, so a reply for an
	 * old session is never returned. A 2xx reply with a blank or null body gives an empty object,
	 * and any other 2xx body must parse as a JSON object. For example, 409 gives the refresh text
	 * and 500 the generic failure.
	 */
	private CompletableFuture<JsonObject> request(String path, String method, JsonObject body) {
		if (!currentAccount()) return CompletableFuture.failedFuture(new IllegalStateException(
				"Verify your Minecraft account in Sharing settings, then reopen this menu."));
		return transport.request(token, path, method, body == null ? null : body.toString()).thenApply(response -> {
			if (!currentAccount()) {
				throw new IllegalStateException("Minecraft account changed. Reopen this menu.");
			}
			if (response.statusCode() >= 200 && response.statusCode() < 300) {
				return response.body() == null || response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body()).getAsJsonObject();
			}
			throw new IllegalStateException(switch (response.statusCode()) {
				case 401 -> "Verify your Minecraft account, then reopen this menu.";
				case 402, 403 -> "Preset sharing requires membership for you or the recipient, or an active free sharing trial. The recipient must allow requests from you.";
				case 404 -> "Player or request not found. Check the exact Minecraft username or refresh requests.";
				case 409 -> "This request changed or expired. Refresh your requests.";
				case 413 -> "Preset is too large to share.";
				case 429 -> "Sharing is cooling down or the inbox is full. Wait before retrying.";
				default -> "Preset sharing failed. Please try again.";
			});
		});
	}

	/**
	 * Preset errors reuse the message mapping of SharingReceivePolicyService.
	 */
	public static String errorMessage(Throwable error) {
		return SharingReceivePolicyService.errorMessage(error);
	}
}
