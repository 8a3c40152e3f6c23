/*
 * Runs party warp on the client. tick builds a Session key from the party sync snapshot, the auth
 * token and the world context, and clears all per-session state when that key or the connection
 * object changes. It then publishes the local allow-warp setting to the server and claims warp
 * requests other members have posted. request lets a member ask for a warp: a party owner warps at
 * once through the party integration, and anyone else goes through the server. Each async reply is
 * run through client.execute and is dropped by acceptCallback if the session or connection has
 * changed since the call began.
 */
package com.rennotec.client.sharing;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.hoplite.HoplitePartyIntegration;

import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class PartyWarpService {
	private static final PartyWarpService INSTANCE = new PartyWarpService();

	private final SharingApiClient api = new SharingApiClient();
	/**
	 * Null when there is no party that can use warps. Because Session is a record, a change in any
	 * of its fields counts as a new session in tick.
	 */
	private Session session;
	/**
	 * Compared by identity with the client's current connection, so reconnecting starts a new
	 * session even when the keys are unchanged.
	 */
	private Object connection;
	private SharingApiClient.WaypointParty observed;
	private PartyWarpState state = PartyWarpState.NONE;
	/**
	 * Null until a publish succeeds. Boolean.valueOf(allow).equals(null) is false, so the first
	 * eligible tick always publishes.
	 */
	private Boolean publishedAllow;
	private boolean policyPending, requestPending, claimPending;
	private long policyRetryAt, claimRetryAt;
	/**
	 * The request id last claimed with success, so each request is claimed at most once.
	 */
	private String consumedRequest = "";

	private PartyWarpService() {}
	public static PartyWarpService get() { return INSTANCE; }

	void tick(Minecraft client, SharingWorldContext context, String token) {
		PartySyncService party = PartySyncService.get();
		PartySyncService.Info info = party.snapshot();
		SharingApiClient.WaypointParty latest = party.latestParty();
		Session next = latest == null || info.localOnly() || !info.present() || !integrationAvailable() ? null
			: new Session(token, info.partyId(), info.owner(), latest.contextEpoch(),
				context.serverKey(), context.instanceKey());
		// reset also clears the pending flags. A reply from the old session then fails valid
		// because the session object differs.
		if (!Objects.equals(session, next) || connection != client.getConnection()) reset(next, client.getConnection());
		if (session == null || !party.onCurrentNetwork() || !HoplitePartyIntegration.managesLinkedParty()) return;
		// Compared by reference: server state replaces the local state only when a new party
		// object arrives, so state set by this class's own replies survives in between.
		if (observed != latest) { observed = latest; state = latest.warp(); }
		if (!powered(info) || !state.supported()) return;
		if (!HoplitePartyIntegration.canExecutePartyWarp()) return;
		boolean allow = localAllowed();
		long now = System.currentTimeMillis();
		// Publishes again when the setting differs from what was sent or the server reports the
		// policy not ready. Nothing is sent while a publish is in flight or before the retry time,
		// which is 10 s after a failed publish.
		if ((!Boolean.valueOf(allow).equals(publishedAllow) || !state.policyReady()) && !policyPending
				&& now >= policyRetryAt) publishPolicy(client, context, allow);
		// Only claim a request once, and only while the local player allows warps.
		if (allow && state.claimable(info.owner(), now) && !state.requestId().equals(consumedRequest)
				&& !claimPending && now >= claimRetryAt) claim(client, context);
	}

	public String disabledReason() {
		if (!ServerFeaturePolicy.allowsMod()) return "This server has disabled rennoTec.";
		PartySyncService.Info info = PartySyncService.get().snapshot();
		// An owner warps locally, so the owner path passes localLeader true and pending false.
		// Only power and the connection/integration check can block it.
		if (info.owned()) return state.disabledReason(powered(info),
			PartySyncService.get().onCurrentNetwork() && HoplitePartyIntegration.canExecutePartyWarp(),
			true, localAllowed(), info.owner(), System.currentTimeMillis(), false);
		// A non-owner also needs the owner online with the mod and this session still valid.
		boolean available = PartySyncService.get().onCurrentNetwork()
			&& HoplitePartyIntegration.managesLinkedParty() && info.ownerRennotecUser()
			&& info.ownerConnected() && currentSession();
		return state.disabledReason(powered(info), available, info.owned(), localAllowed(),
			info.owner(), System.currentTimeMillis(), requestPending);
	}

	public void request(Consumer<WaypointSharingService.Result<String>> callback) {
		String reason = disabledReason();
		// A non-empty reason is reported through the callback, and no call is made.
		if (!reason.isEmpty()) { complete(callback, WaypointSharingService.Result.failure(reason)); return; }
		if (PartySyncService.get().snapshot().owned()) {
			boolean sent = HoplitePartyIntegration.executeOwnPartyWarp();
			complete(callback, sent
				? WaypointSharingService.Result.success("Party warp sent.")
				: WaypointSharingService.Result.failure("Your Hoplite party leadership must be confirmed before warping."));
			return;
		}
		Minecraft client = Minecraft.getInstance();
		SharingWorldContext context = SharingContextResolver.resolve(client);
		// On the non-owner path an empty reason implies currentSession() was true, so session is
		// non-null here. It is captured together with the connection so the reply can be checked
		// against them.
		Session expected = session;
		Object expectedConnection = connection;
		requestPending = true;
		api.partyWarp(expected.token(), context, expected.partyId()).whenComplete((value, error) -> client.execute(() -> {
			// A rejected reply leaves requestPending alone here; acceptCallback clears it only
			// when it resets the still-current session.
			if (!acceptCallback(expected, expectedConnection)) {
				complete(callback, WaypointSharingService.Result.failure("The party or connection changed."));
				return;
			}
			requestPending = false;
			if (error == null) state = value;
			// Asks party sync to fetch at once, so the server's updated warp state reaches
			// observers soon.
			PartySyncService.get().requestImmediateSync();
			complete(callback, error == null
				? WaypointSharingService.Result.success("Party warp requested.")
				: WaypointSharingService.Result.failure(message(error)));
		}));
	}

	private void publishPolicy(Minecraft client, SharingWorldContext context, boolean allow) {
		Session expected = session;
		Object expectedConnection = connection;
		policyPending = true;
		api.partyWarpPolicy(expected.token(), context, expected.partyId(), allow)
			.whenComplete((value, error) -> client.execute(() -> {
				if (!acceptCallback(expected, expectedConnection)) return;
				policyPending = false;
				// Retry time is now on success and 10 s later on failure. tick still republishes
				// only if the value or readiness differs.
				policyRetryAt = System.currentTimeMillis() + (error == null ? 0 : 10_000);
				if (error == null) {
					publishedAllow = allow;
					state = value;
				}
			}));
	}

	private void claim(Minecraft client, SharingWorldContext context) {
		Session expected = session;
		Object expectedConnection = connection;
		// The id and expiry are captured before the call, because state can be replaced while the
		// claim is in flight.
		String requestId = state.requestId();
		long expiresAt = state.requestExpiresAt();
		claimPending = true;
		api.claimPartyWarp(expected.token(), context, expected.partyId(), requestId)
			.whenComplete((claimed, error) -> client.execute(() -> {
				if (!acceptCallback(expected, expectedConnection)) return;
				claimPending = false;
				// Any accepted reply, success or not, holds off the next claim for 1 s.
				claimRetryAt = System.currentTimeMillis() + 1_000;
				if (error != null || !Boolean.TRUE.equals(claimed)) return;
				// The request is marked used before the checks below, so a claim that cannot warp
				// is not tried again.
				consumedRequest = requestId;
				// These are checked again because the setting, power, expiry or integration may
				// have changed during the round trip.
				if (localAllowed() && powered(PartySyncService.get().snapshot())
						&& System.currentTimeMillis() < expiresAt
						&& HoplitePartyIntegration.canExecutePartyWarp()) {
					HoplitePartyIntegration.executePartyWarp();
				}
			}));
	}

	private boolean currentSession() {
		return session != null && valid(session, connection);
	}

	private boolean acceptCallback(Session expected, Object expectedConnection) {
		if (valid(expected, expectedConnection)) return true;
		// A reset happens only if the stale session is still the current one. A reply from an
		// older session does not disturb a newer session.
		if (session == expected) reset(null, connection);
		return false;
	}

	private boolean valid(Session expected, Object expectedConnection) {
		// Cheap identity checks come first. The rest re-resolves the live world, token, party and
		// epoch, and all must still match the captured session.
		if (expected == null || expected != session || connection != expectedConnection) return false;
		Minecraft client = Minecraft.getInstance();
		SharingWorldContext current = SharingContextResolver.resolve(client);
		PartySyncService.Info info = PartySyncService.get().snapshot();
		SharingApiClient.WaypointParty latest = PartySyncService.get().latestParty();
		return client.getConnection() == expectedConnection && current != null
			&& expected.server().equals(current.serverKey())
			&& expected.instance().equals(current.instanceKey())
			&& expected.token().equals(SharingAuthService.get().sessionToken())
			&& expected.partyId().equals(info.partyId())
			&& expected.owner().equals(info.owner()) && latest != null
			&& expected.epoch() == latest.contextEpoch()
			&& integrationAvailable();
	}

	private static boolean integrationAvailable() {
		return ServerFeaturePolicy.allowsMod()
			&& HoplitePartyIntegration.managesLinkedParty();
	}

	private void reset(Session next, Object nextConnection) {
		session = next;
		connection = nextConnection;
		observed = null;
		state = PartyWarpState.NONE;
		publishedAllow = null;
		policyPending = requestPending = claimPending = false;
		policyRetryAt = claimRetryAt = 0;
		consumedRequest = "";
	}

	static boolean powered(PartySyncService.Info info) {
		return info.present() && !info.localOnly() && info.active() && info.canEdit();
	}

	private static boolean localAllowed() {
		ModConfig cfg = WaypointsClient.getConfig();
		return cfg != null && cfg.hopliteAllowPartyWarp;
	}

	private static void complete(Consumer<WaypointSharingService.Result<String>> callback,
			WaypointSharingService.Result<String> result) {
		if (callback != null) callback.accept(result);
	}

	private static String message(Throwable error) {
		// Replies from the async call can arrive wrapped in CompletionException, so the cause is
		// unwrapped before its error code is read.
		Throwable cause = error instanceof CompletionException && error.getCause() != null
			? error.getCause() : error;
		if (cause instanceof SharingApiClient.SharingApiException apiError) {
			// Known server error codes map to fixed messages, and any other code gets the generic
			// message.
			return switch (apiError.errorCode()) {
				case "party_warp_unpowered" -> "This party is not powered by a Patreon member. Warp is unavailable.";
				case "party_warp_disabled" -> "The party leader has this feature disabled.";
				case "party_warp_cooldown" -> "Teammate warp requests share a server-enforced 15-second cooldown.";
				case "party_warp_unavailable", "party_warp_expired" ->
					"The party leader is unavailable. Try again when they are connected.";
				default -> "The party warp request could not be completed.";
			};
		}
		return "Could not reach the party warp service.";
	}

	private record Session(String token, String partyId, String owner, long epoch, String server, String instance) {}
}
