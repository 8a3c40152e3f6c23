/*
 * Runs the sharing sign-in flows against a backend. It proves the Minecraft account through a
 * challenge, a session-server join and a completion call, then reads the session and can link or
 * unlink Patreon through the browser. Each entry point bumps flowGeneration, and every async
 * callback checks isCurrent first, so responses from a superseded flow are dropped. Results are
 * published as a whole new Snapshot that callers read, and onChanged runs on the client thread
 * through notifyChanged. The session token lives in PatreonAuthStore and is cleared when the
 * backend rejects it, while failures back off before ensureValidated tries again.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.Blaze3D;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class SharingAuthService {
	private static final URI MINECRAFT_CHALLENGE_URI = SharingBackend.host("https://backend.sharing.example/api/v1/auth/minecraft/challenge");
	private static final URI MINECRAFT_COMPLETE_URI = SharingBackend.host("https://backend.sharing.example/api/v1/auth/minecraft/complete");
	private static final URI MINECRAFT_JOIN_URI = SharingBackend.host("https://sessionserver.mojang.com/session/minecraft/join");
	private static final URI PATREON_LAUNCH_URI = SharingBackend.host("https://backend.sharing.example/api/v1/oauth/patreon/launch");
	private static final URI STATUS_URI = SharingBackend.host("https://backend.sharing.example/api/v1/auth/session");
	private static final URI UNLINK_URI = SharingBackend.host("https://backend.sharing.example/unlink");
	/**
	 * Per-request timeout, applied by backendRequest and the session-server join; the 8 second
	 * limit in the holder covers only connecting.
	 */
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(12);
	/**
	 * Delay between status polls while waiting on the browser, and after a transient error in
	 * non-restoring mode.
	 */
	private static final long POLL_SECONDS = 2L;

	/**
	 * Lazy holder builds the one shared instance on first get(). Redirects are never followed, so
	 * a 3xx answer fails the exact 200, 201 or 204 status checks below.
	 */
	private static final class InstanceHolder {
		private static final SharingAuthService INSTANCE = new SharingAuthService(
			HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(8))
				.followRedirects(HttpClient.Redirect.NEVER)
				.build(),
			new PatreonAuthStore()
		);
	}

	private final HttpClient httpClient;
	private final PatreonAuthStore authStore;
	private final Gson gson = new Gson();

	/**
	 * Always replaced with a new record, never changed in place, so a reader sees one consistent
	 * set of fields.
	 */
	private volatile Snapshot snapshot;
	/**
	 * Holds the client profile UUID string only after applySession finds that the session username
	 * matches the current client user; otherwise empty.
	 */
	private volatile String verifiedActivityAccount = "";
	private volatile String sessionToken;
	/**
	 * Incremented by every flow start; each callback carries the value its flow began with.
	 */
	private volatile long flowGeneration;
	/**
	 * True while a flow is running; ensureValidated and refreshMembership skip work while it is
	 * set, and only applySession or fail clear it.
	 */
	private volatile boolean validationStarted;
	/**
	 * Marks an automatic check started from SIGNED_IN. It lets fail keep the user signed in and
	 * lets applySession skip notifying when nothing changed.
	 */
	private volatile boolean backgroundValidation;
	/**
	 * Epoch milliseconds before which ensureValidated does nothing: 30 seconds after success, or
	 * the backoff computed in fail.
	 */
	private volatile long nextValidationAt;
	/**
	 * Consecutive failures, capped at 6 by fail, reset by success or a manual retry.
	 */
	private volatile int validationFailures;
	/**
	 * Which browser-side Patreon change the status polling is waiting to see reflected by the
	 * backend.
	 */
	private volatile PatreonTransition patreonTransition = PatreonTransition.NONE;

	SharingAuthService(HttpClient httpClient, PatreonAuthStore authStore) {
		this.httpClient = Objects.requireNonNull(httpClient);
		this.authStore = Objects.requireNonNull(authStore);
		// The stored token is read once here; the snapshot stays CHECKING until the first
		// validation finishes.
		this.sessionToken = authStore.loadToken();
		this.snapshot = new Snapshot(Status.CHECKING, false, false, "", "", "", "Preparing free sharing…");
	}

	public static SharingAuthService get() { return InstanceHolder.INSTANCE; }

	public Snapshot snapshot() { return this.snapshot; }
	public String sessionToken() { return this.sessionToken; }
	String activityAccount() { return this.verifiedActivityAccount; }

	/**
	 * Starts a check only when none is running and the backoff has passed. Without a token the
	 * full Minecraft proof runs; otherwise the session is fetched in restoring mode, where a
	 * network error or bad status fails instead of polling.
	 */
	public synchronized void ensureValidated(Runnable onChanged) {
		if (this.validationStarted || System.currentTimeMillis() < this.nextValidationAt) return;
		this.validationStarted = true;
		this.backgroundValidation = this.snapshot.status() == Status.SIGNED_IN;
		final long generation = ++this.flowGeneration;
		if (this.sessionToken.isEmpty()) beginMinecraftAuthentication(generation, onChanged);
		else requestStatus(this.sessionToken, generation, onChanged, true);
	}

	/**
	 * Lifts the wait before the next automatic check, so the next ensureValidated() asks the
	 * backend again.
	 */
	void requestRevalidation() {
		this.nextValidationAt = 0L;
	}

	/**
	 * Forces a fresh Minecraft proof even while another flow runs: the new generation orphans its
	 * callbacks. Failures and the wait are reset, so one new failure waits 1000 << 1 = 2000 ms.
	 */
	public synchronized void retryMinecraftAuthentication(Runnable onChanged) {
		this.backgroundValidation = false;
		final long generation = ++this.flowGeneration;
		this.validationStarted = true;
		this.validationFailures = 0;
		this.nextValidationAt = 0L;
		this.patreonTransition = PatreonTransition.NONE;
		this.snapshot = new Snapshot(Status.CHECKING, false, false, "", "", "", "Verifying your Minecraft account…");
		notifyChanged(onChanged);
		beginMinecraftAuthentication(generation, onChanged);
	}

	/**
	 * Returns false and does nothing while another flow runs. Otherwise it re-reads membership in
	 * the foreground, so applySession notifies even when the result is unchanged.
	 */
	public synchronized boolean refreshMembership(Runnable onChanged) {
		if (this.validationStarted) return false;
		this.backgroundValidation = false;
		if (this.sessionToken.isEmpty()) {
			retryMinecraftAuthentication(onChanged);
			return true;
		}
		this.validationStarted = true;
		this.patreonTransition = PatreonTransition.NONE;
		requestStatus(this.sessionToken, ++this.flowGeneration, onChanged, true);
		return true;
	}

	/**
	 * The username argument is not used; the request body carries the sanitized name of the
	 * current client user. A Patreon link is only requested when already signed in with a token,
	 * and any other state falls back to the Minecraft proof.
	 */
	public synchronized void startSignIn(String ignoredMinecraftUsername, Runnable onChanged) {
		this.backgroundValidation = false;
		if (!this.sessionToken.isEmpty() && this.snapshot.status() == Status.SIGNED_IN) {
			final long generation = ++this.flowGeneration;
			this.validationStarted = true;
			// CONNECT makes handleStatus keep polling until the backend reports patreon_connected
			// as true.
			this.patreonTransition = PatreonTransition.CONNECT;
			this.snapshot = accountSnapshot(Status.STARTING, "Creating a secure Patreon link…");
			notifyChanged(onChanged);
			final JsonObject body = new JsonObject();
			body.addProperty("minecraft_username", currentMinecraftUsername());
			final HttpRequest request = backendRequest(PATREON_LAUNCH_URI)
				.header("Content-Type", "application/json")
				.header("Authorization", "Bearer " + this.sessionToken)
				.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(body)))
				.build();
			this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.whenComplete((response, error) -> handlePatreonLaunch(response, error, generation, onChanged));
			return;
		}
		retryMinecraftAuthentication(onChanged);
	}

	public synchronized void unlinkPatreon(Runnable onChanged) {
		this.backgroundValidation = false;
		// Returns silently without a token or a linked Patreon account.
		if (this.sessionToken.isEmpty() || !this.snapshot.patreonConnected()) return;
		final long generation = ++this.flowGeneration;
		this.validationStarted = true;
		// DISCONNECT keeps the polling going until the backend reports patreon_connected as false.
		this.patreonTransition = PatreonTransition.DISCONNECT;
		this.snapshot = accountSnapshot(Status.WAITING, "Confirm the Patreon unlink in your browser.");
		notifyChanged(onChanged);
		try {
			Blaze3D.openUri(UNLINK_URI);
			pollLater(this.sessionToken, generation, onChanged);
		} catch (final Throwable ignored) {
			fail(generation, "Could not open your browser. Check your system browser settings and try again.", onChanged);
		}
	}

	/**
	 * First of the three proof steps. It bails out if a newer flow has started and needs a
	 * signed-in client user with a valid name, an access token and a profile id.
	 */
	private void beginMinecraftAuthentication(final long generation, final Runnable onChanged) {
		if (!isCurrent(generation)) return;
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.getUser() == null) {
			fail(generation, "Sign in to Minecraft, then try sharing again.", onChanged);
			return;
		}
		final String username = sanitizeUsername(minecraft.getUser().getName());
		final String accessToken = minecraft.getUser().getAccessToken();
		final UUID profileId = minecraft.getUser().getProfileId();
		if (username.isEmpty() || accessToken == null || accessToken.isBlank() || profileId == null) {
			fail(generation, "A valid Minecraft sign-in is required for sharing.", onChanged);
			return;
		}
		this.snapshot = accountSnapshot(Status.CHECKING, "Verifying your Minecraft account…");
		notifyChanged(onChanged);
		final JsonObject body = new JsonObject();
		body.addProperty("minecraft_username", username);
		final HttpRequest.Builder request = backendRequest(MINECRAFT_CHALLENGE_URI)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(body)));
		// A token that is still held is sent along, for example when handleStatus found the
		// session not yet Minecraft-verified.
		if (!this.sessionToken.isEmpty()) request.header("Authorization", "Bearer " + this.sessionToken);
		this.httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
			.whenComplete((response, error) -> handleMinecraftChallenge(response, error, accessToken, profileId, generation, onChanged));
	}

	/**
	 * Accepts only a 201 answer whose claim_token has at least 32 characters and whose server_id
	 * is non-empty. It then posts the join to the session server, with the access token sent only
	 * there and the claim token carried on to the next step.
	 */
	private void handleMinecraftChallenge(
		final HttpResponse<String> response,
		final Throwable error,
		final String accessToken,
		final UUID profileId,
		final long generation,
		final Runnable onChanged
	) {
		if (!isCurrent(generation)) return;
		if (error != null || response == null || response.statusCode() != 201) {
			fail(generation, "Could not start Minecraft verification. Try again.", onChanged);
			return;
		}
		try {
			final JsonObject payload = this.gson.fromJson(response.body(), JsonObject.class);
			final String claimToken = string(payload, "claim_token");
			final String serverId = string(payload, "server_id");
			// Malformed JSON, missing fields and short tokens all end in the catch below with one
			// message.
			if (claimToken.length() < 32 || serverId.isEmpty()) throw new IllegalArgumentException("invalid challenge");
			final JsonObject join = new JsonObject();
			join.addProperty("accessToken", accessToken);
			// The profile id goes without hyphens, so a 36-character UUID becomes 32 hex digits.
			join.addProperty("selectedProfile", profileId.toString().replace("-", ""));
			join.addProperty("serverId", serverId);
			final HttpRequest request = HttpRequest.newBuilder(MINECRAFT_JOIN_URI)
				.timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(join)))
				.build();
			this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
				.whenComplete((joinResponse, joinError) -> handleMinecraftJoin(joinResponse, joinError, claimToken, generation, onChanged));
		} catch (final Exception ignored) {
			fail(generation, "The backend returned an invalid Minecraft challenge.", onChanged);
		}
	}

	/**
	 * The session server must answer 204. Then the claim token is exchanged at the backend for a
	 * session.
	 */
	private void handleMinecraftJoin(
		final HttpResponse<Void> response,
		final Throwable error,
		final String claimToken,
		final long generation,
		final Runnable onChanged
	) {
		if (!isCurrent(generation)) return;
		if (error != null || response == null || response.statusCode() != 204) {
			fail(generation, "Minecraft could not verify this account. Sign in again and retry.", onChanged);
			return;
		}
		final JsonObject body = new JsonObject();
		body.addProperty("claim_token", claimToken);
		final HttpRequest request = backendRequest(MINECRAFT_COMPLETE_URI)
			.header("Content-Type", "application/json")
			.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(body)))
			.build();
		this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
			.whenComplete((completeResponse, completeError) -> handleMinecraftComplete(completeResponse, completeError, generation, onChanged));
	}

	/**
	 * Accepts only a 201 answer whose session_token has 32 or more characters and which the store
	 * reports as saved. The token is saved before the field is set, and a rejection by
	 * applySession lands in the same catch.
	 */
	private void handleMinecraftComplete(
		final HttpResponse<String> response,
		final Throwable error,
		final long generation,
		final Runnable onChanged
	) {
		if (!isCurrent(generation)) return;
		if (error != null || response == null || response.statusCode() != 201) {
			fail(generation, "Could not finish Minecraft verification. Try again.", onChanged);
			return;
		}
		try {
			final JsonObject payload = this.gson.fromJson(response.body(), JsonObject.class);
			final String newToken = string(payload, "session_token");
			if (newToken.length() < 32 || !this.authStore.saveToken(newToken)) {
				throw new IllegalArgumentException("invalid session token");
			}
			this.sessionToken = newToken;
			applySession(payload, generation, onChanged);
		} catch (final Exception ignored) {
			fail(generation, "The backend returned an invalid sharing session.", onChanged);
		}
	}

	private void handlePatreonLaunch(
		final HttpResponse<String> response,
		final Throwable error,
		final long generation,
		final Runnable onChanged
	) {
		// Only the launch URL whose scheme and host match the backend base is opened; anything
		// else, or a browser failure, ends in fail.
		if (!isCurrent(generation)) return;
		if (error != null || response == null || response.statusCode() != 201) {
			fail(generation, "Could not create the Patreon link. Try again.", onChanged);
			return;
		}
		try {
			final URI loginUri = URI.create(string(this.gson.fromJson(response.body(), JsonObject.class), "login_url"));
			// The URL is opened in the browser only if it is on the backend host, as reached (https
			// in production).
			final URI backend = SharingBackend.host("https://backend.sharing.example/");
			if (!backend.getScheme().equalsIgnoreCase(loginUri.getScheme()) || !backend.getHost().equalsIgnoreCase(loginUri.getHost())) {
				throw new IllegalArgumentException("invalid launch URL");
			}
			// WAITING is published before the browser opens, so the screen already says what to
			// do.
			this.snapshot = accountSnapshot(Status.WAITING, "Finish connecting Patreon in your browser.");
			notifyChanged(onChanged);
			Blaze3D.openUri(loginUri);
			pollLater(this.sessionToken, generation, onChanged);
		} catch (final Throwable ignored) {
			fail(generation, "Could not open the Patreon link. Try again.", onChanged);
		}
	}

	/**
	 * Runs one status check after POLL_SECONDS on the default async pool, with the token passed
	 * in. Non-restoring polling has no retry limit: it ends on a definite result, an auth
	 * rejection, or a newer generation seen in requestStatus.
	 */
	private void pollLater(final String token, final long generation, final Runnable onChanged) {
		CompletableFuture.runAsync(
			() -> requestStatus(token, generation, onChanged, false),
			CompletableFuture.delayedExecutor(POLL_SECONDS, TimeUnit.SECONDS)
		);
	}

	/**
	 * restoring is true for checks started from a stored token or a refresh, and false for polls
	 * after a browser step.
	 */
	private void requestStatus(
		final String token,
		final long generation,
		final Runnable onChanged,
		final boolean restoring
	) {
		if (!isCurrent(generation)) return;
		final HttpRequest request = backendRequest(STATUS_URI).header("Authorization", "Bearer " + token).GET().build();
		this.httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
			.whenComplete((response, error) -> handleStatus(response, error, token, generation, onChanged, restoring));
	}

	private void handleStatus(
		final HttpResponse<String> response,
		final Throwable error,
		final String token,
		final long generation,
		final Runnable onChanged,
		final boolean restoring
	) {
		// In restoring mode a network error or an unexpected status fails at once; while polling
		// the same cases just poll again.
		if (!isCurrent(generation)) return;
		if (error != null || response == null) {
			if (restoring) fail(generation, "Could not reach sharing services. Try again.", onChanged);
			else pollLater(token, generation, onChanged);
			return;
		}
		// A rejected token is dropped and the Minecraft proof restarts under the same generation,
		// so the flow continues without a new entry call.
		if (response.statusCode() == 401 || response.statusCode() == 403) {
			clearToken();
			this.patreonTransition = PatreonTransition.NONE;
			beginMinecraftAuthentication(generation, onChanged);
			return;
		}
		if (response.statusCode() != 200) {
			if (restoring) fail(generation, "Could not check sharing access right now. Try again.", onChanged);
			else pollLater(token, generation, onChanged);
			return;
		}
		try {
			final JsonObject payload = this.gson.fromJson(response.body(), JsonObject.class);
			if (!booleanValue(payload, "minecraft_verified")) {
				beginMinecraftAuthentication(generation, onChanged);
				return;
			}
			final String sessionUsername = sanitizeUsername(string(payload, "minecraft_username"));
			// When restoring, a session for another username than the current client user, for
			// example after switching accounts, is discarded and proven again.
			if (restoring && !sessionUsername.equalsIgnoreCase(currentMinecraftUsername())) {
				clearToken();
				beginMinecraftAuthentication(generation, onChanged);
				return;
			}
			final boolean connected = booleanValue(payload, "patreon_connected");
			// && binds tighter than ||, so this means CONNECT while not yet connected, or
			// DISCONNECT while still connected.
			final boolean waitingForTransition = this.patreonTransition == PatreonTransition.CONNECT && !connected
				|| this.patreonTransition == PatreonTransition.DISCONNECT && connected;
			if (waitingForTransition) {
				pollLater(token, generation, onChanged);
				return;
			}
			applySession(payload, generation, onChanged);
		} catch (final Exception ignored) {
			fail(generation, "The backend returned an invalid account response.", onChanged);
		}
	}

	/**
	 * Throws instead of calling fail, so each caller's catch picks the message. paid needs both
	 * flags: patreon_connected false with paid true still yields the free plan.
	 */
	private void applySession(final JsonObject payload, final long generation, final Runnable onChanged) {
		if (!booleanValue(payload, "authenticated") || !booleanValue(payload, "minecraft_verified")) {
			throw new IllegalArgumentException("unverified session");
		}
		final boolean patreonConnected = booleanValue(payload, "patreon_connected");
		final boolean paid = patreonConnected && booleanValue(payload, "paid");
		// Receives the current token and the raw payload before the snapshot is rebuilt.
		SharingCreditPolicy.accept(this.sessionToken, payload);
		final String message = paid
			? "Your paid Patreon plan is active."
			: patreonConnected
				? "Sharing is active on the free plan; Patreon is connected."
				: "Free sharing is active through your Minecraft account.";
		// previous and background are captured before the fields reset, so a background check
		// yielding an equal record (records compare every component) stays silent.
		final Snapshot previous = this.snapshot;
		final boolean background = this.backgroundValidation;
		this.snapshot = new Snapshot(
			Status.SIGNED_IN, paid, patreonConnected, string(payload, "membership_tier"),
			string(payload, "display_name"), sanitizeUsername(string(payload, "minecraft_username")), message
		);
		this.validationStarted = false;
		this.backgroundValidation = false;
		this.validationFailures = 0;
		// On success the next automatic check waits 30 seconds.
		this.nextValidationAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30L);
		this.patreonTransition = PatreonTransition.NONE;
		final Minecraft client = Minecraft.getInstance();
		final User user = client != null ? client.getUser() : null;
		// The usernames compare without case, so a session name Steve matches a client name steve
		// and the profile UUID string is kept.
		this.verifiedActivityAccount = user != null && user.getProfileId() != null
			&& this.snapshot.minecraftUsername().equalsIgnoreCase(user.getName()) ? user.getProfileId().toString() : "";
		if (!background || !previous.equals(this.snapshot)) notifyChanged(onChanged);
	}

	private HttpRequest.Builder backendRequest(final URI uri) {
		return HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).header("X-WSmoothie-Client", "rennoTec");
	}

	private Snapshot accountSnapshot(final Status status, final String message) {
		final Snapshot current = this.snapshot;
		return new Snapshot(status, current.paid(), current.patreonConnected(), current.membershipTier(),
			current.displayName(), current.minecraftUsername(), message);
	}

	/**
	 * Synchronized so the generation is read under the same lock that the public entry points use
	 * to increment it.
	 */
	private synchronized boolean isCurrent(final long generation) { return generation == this.flowGeneration; }

	/**
	 * Backoff is 1000 << failures ms, capped at 60 s: failures 1 to 5 wait 2, 4, 8, 16 and 32 s,
	 * and the sixth gives 64 s, which is cut to 60. A background failure with a token keeps
	 * SIGNED_IN but clears paid and the tier.
	 */
	private void fail(final long generation, final String message, final Runnable onChanged) {
		if (!isCurrent(generation)) return;
		this.validationStarted = false;
		this.validationFailures = Math.min(6, this.validationFailures + 1);
		this.nextValidationAt = System.currentTimeMillis() + Math.min(60_000L, 1_000L << this.validationFailures);
		this.patreonTransition = PatreonTransition.NONE;
		final Snapshot current = this.snapshot;
		this.snapshot = this.backgroundValidation && !this.sessionToken.isEmpty()
			? new Snapshot(Status.SIGNED_IN, false, current.patreonConnected(), "", current.displayName(), current.minecraftUsername(), "Membership could not be refreshed. Free sharing remains available; retrying shortly.")
			: accountSnapshot(Status.ERROR, message);
		this.backgroundValidation = false;
		notifyChanged(onChanged);
	}

	/**
	 * Removes the token from memory and the store, and forgets the verified activity account.
	 */
	private void clearToken() {
		this.backgroundValidation = false;
		this.verifiedActivityAccount = "";
		this.sessionToken = "";
		this.authStore.clear();
	}

	private static String currentMinecraftUsername() {
		final Minecraft minecraft = Minecraft.getInstance();
		return minecraft != null && minecraft.getUser() != null ? sanitizeUsername(minecraft.getUser().getName()) : "";
	}

	/**
	 * After trimming, accepts 3 to 16 letters, digits or underscores; anything else becomes empty,
	 * e.g. ab returns an empty string.
	 */
	private static String sanitizeUsername(final String username) {
		if (username == null) return "";
		final String value = username.trim();
		return value.matches("[A-Za-z0-9_]{3,16}") ? value : "";
	}

	/**
	 * A missing or JSON-null key counts as false.
	 */
	private static boolean booleanValue(final JsonObject payload, final String key) {
		return payload != null && payload.has(key) && !payload.get(key).isJsonNull() && payload.get(key).getAsBoolean();
	}

	/**
	 * A missing or JSON-null key yields an empty string; present values are trimmed.
	 */
	private static String string(final JsonObject payload, final String key) {
		return payload != null && payload.has(key) && !payload.get(key).isJsonNull()
			? payload.get(key).getAsString().trim() : "";
	}

	/**
	 * Runs the callback on the client thread through execute; it is skipped without a callback or
	 * client.
	 */
	private static void notifyChanged(final Runnable callback) {
		if (callback == null) return;
		final Minecraft minecraft = Minecraft.getInstance();
		if (minecraft != null) minecraft.execute(callback);
	}

	public enum Status { SIGNED_OUT, CHECKING, STARTING, WAITING, SIGNED_IN, ERROR }
	private enum PatreonTransition { NONE, CONNECT, DISCONNECT }
	/**
	 * Immutable state shown to the UI; membershipTier and displayName come straight from the
	 * session payload.
	 */
	public record Snapshot(Status status, boolean paid, boolean patreonConnected, String membershipTier, String displayName, String minecraftUsername, String message) {}
}
