/*
 * Holds the free party promotion offer for the signed-in session and sends requests to power a
 * party for free. State is tied to a session token: syncSession runs at the start of each public
 * path, and when the token changes it wipes the offer and bumps generation. Every response
 * callback rechecks token and generation, so replies from an older session or an invalidated
 * request are dropped. refresh fetches the offer at most once per 30 seconds and waits longer
 * after errors, while power applies its own backoff after throttled responses. powerParty is the
 * entry point for the game screen and reports back on the client thread.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/** Volatile, token-scoped gates for free Party WWP powering. */
public final class SharingOfferService {
    /**
     * Shared instance for the game client; the package-private constructor lets tests supply their
     * own request, clock and session source.
     */
    private static final SharingOfferService INSTANCE = new SharingOfferService();

    @FunctionalInterface interface Request {
        CompletableFuture<SharingHttpTransport.Response> send(String token, String path, String method, JsonObject body);
    }

    private final SharingApiClient api = new SharingApiClient();
    private final Request request;
    private final LongSupplier clock;
    /**
     * Yields the session token only while signed in and an empty string otherwise, so signing out
     * acts as a token change.
     */
    private final Supplier<String> currentSession;
    private Offer offer = Offer.disabled();
    private String session = "";
    /**
     * nextRefresh and nextPower hold System.nanoTime values and are always compared by
     * subtraction, which stays correct if the nanosecond counter wraps.
     */
    private long nextRefresh, generation, nextPower;
    /**
     * The last throttled error from power; while it is set and nextPower lies ahead, power fails
     * at once with this same error.
     */
    private Throwable powerBackpressure;
    /**
     * pending means an offer request is in flight; scheduled means nextRefresh holds a time before
     * which no new request starts.
     */
    private boolean scheduled, pending;

    public static SharingOfferService get() { return INSTANCE; }

    private SharingOfferService() {
        this.request = api::request;
        this.clock = System::nanoTime;
        this.currentSession = () -> {
            SharingAuthService auth = SharingAuthService.get();
            return auth.snapshot().status() == SharingAuthService.Status.SIGNED_IN
                    ? auth.sessionToken() : "";
        };
    }

    SharingOfferService(Request request, LongSupplier clock, Supplier<String> currentSession) {
        this.request = request;
        this.clock = clock;
        this.currentSession = currentSession;
    }

    /**
     * Must run under the lock before offer or generation is read.
     */
    private String syncSession() {
        String token = currentSession.get();
        if (!session.equals(token)) {
            session = token; offer = Offer.disabled(); pending = scheduled = false;
            powerBackpressure = null; generation++;
        }
        return token;
    }

    public synchronized Offer snapshot() { syncSession(); return offer; }

    /**
     * Lets the next refresh() ask the backend at once. A response still in flight is dropped, so
     * it cannot overwrite the newer offer.
     */
    synchronized void invalidate() {
        generation++;
        pending = scheduled = false;
    }

    public synchronized void refresh() {
        String token = syncSession();
        if (token.isBlank()) return;
        long refreshGeneration = generation, now = clock.getAsLong();
        // Java binds && tighter than ||, so this returns while a request is in flight or while the
        // scheduled time still lies ahead.
        if (pending || scheduled && now - nextRefresh < 0) return;
        pending = scheduled = true;
        // After a success the next refresh may start 30 seconds after this request began; the
        // error path below replaces this time.
        nextRefresh = now + TimeUnit.SECONDS.toNanos(30);
        request.send(token, "offers", "GET", null)
                .thenApply(response -> { api.requireSuccess(response, 200); return api.object(response); })
                .whenComplete((value, error) -> {
                    synchronized (this) {
                        // Replies for another token, or that arrive after invalidate or a session
                        // change, are discarded without touching pending, because those paths
                        // already cleared it.
                        if (!syncSession().equals(token) || refreshGeneration != generation) return;
                        pending = false;
                        if (error == null) {
                            try {
                                // If parsing throws, the credit policy is not updated and the
                                // error path disables the offer.
                                offer = Offer.parse(value); SharingCreditPolicy.accept(token, value);
                            } catch (RuntimeException e) { error = e; }
                        }
                        if (error != null) {
                            offer = Offer.disabled();
                            // Example: a throttled error asking for 10 seconds waits 30 seconds,
                            // and one asking for 45 seconds waits 45. Any other error waits 5
                            // minutes.
                            long delay = SharingRetryBackoff.isThrottled(error)
                                    ? Math.max(30_000L, SharingRetryBackoff.retryAfterMillis(error))
                                    : 300_000L;
                            nextRefresh = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(delay);
                        }
                    }
                });
    }

    /**
     * Fails at once unless the offer is available, a party exists on the current network, a world
     * context resolves and a token exists. A party that exists only locally is handed to the party
     * service to be created instead of powered here.
     */
    public void powerParty(Consumer<WaypointSharingService.Result<String>> callback) {
        Minecraft client = Minecraft.getInstance();
        PartySyncService ps = PartySyncService.get();
        PartySyncService.Info party = ps.snapshot();
        SharingWorldContext context = SharingContextResolver.resolve(client);
        String token = SharingAuthService.get().sessionToken();
        if (!snapshot().partyAvailable() || !party.present() || !ps.onCurrentNetwork()
                || context == null || token.isBlank()) {
            callback.accept(WaypointSharingService.Result.failure(
                    "Free party powering is unavailable. Reopen the offer to refresh it."));
            return;
        }
        if (party.localOnly()) {
            ps.createForPromotion(party.owner(), callback);
            return;
        }
        power(token, context, party.owner(), List.of(), null, party.partyId())
                .whenComplete((item, error) -> client.execute(() -> {
                    if (!token.equals(SharingAuthService.get().sessionToken())
                            || !ps.snapshot().partyId().equals(party.partyId())) {
                        callback.accept(WaypointSharingService.Result.failure(
                                "Your account or party changed. Reopen the party."));
                    } else {
                        // After a success the party service is asked to sync at once, before the
                        // callback runs.
                        if (error == null) ps.requestImmediateSync();
                        callback.accept(error == null
                                ? WaypointSharingService.Result.success("Party powered for free.")
                                : WaypointSharingService.Result.failure(
                                        SharingRetryBackoff.isThrottled(error)
                                                ? "Sharing is temporarily busy. Wait before choosing to power this party again."
                                : "Could not power this party. The promotion or your membership may have changed."));
                    }
                }));
    }

    synchronized CompletableFuture<SharingApiClient.WaypointParty> power(
            String token,
            SharingWorldContext context,
            String host,
            List<String> members,
            JsonObject folder,
            String partyId) {
        if (!syncSession().equals(token) || token.isBlank()) return CompletableFuture.failedFuture(
                new IllegalStateException("Your account changed. Reopen the offer."));
        // Backoff check: with nextPower 2 seconds ahead, every call in those 2 seconds fails with
        // the stored throttled error and sends no request.
        if (powerBackpressure != null && clock.getAsLong() - nextPower < 0) {
            return CompletableFuture.failedFuture(powerBackpressure);
        }
        long powerGeneration = generation;
        com.google.gson.JsonObject body = SharingApiClient.contextJson(context);
        body.addProperty("host_username", host);
        body.add("members", new Gson().toJsonTree(members));
        if (folder != null) body.add("folder", folder);
        if (partyId != null) body.addProperty("party_id", partyId);
        return request.send(token, "party/power-free", "POST", body)
                .thenApply(response -> {
                    synchronized (this) {
                        // A session change or invalidate while the request was out turns the reply
                        // into an error for the caller.
                        if (!syncSession().equals(token) || powerGeneration != generation) {
                            throw new IllegalStateException("Your account changed. Reopen the offer.");
                        }
                    }
                    // 200 is accepted directly; any other status goes through requireSuccess
                    // against 201.
                    if (response.statusCode() != 200) api.requireSuccess(response, 201);
                    return SharingApiClient.parseParty(
                            api.object(response), response.presenceObservedAt());
                })
                .whenComplete((ignoredParty, error) -> {
                    synchronized (this) {
                        if (!syncSession().equals(token) || powerGeneration != generation) return;
                        if (SharingRetryBackoff.isThrottled(error)) {
                            long now = clock.getAsLong();
                            // The throttled wait is at least 1 second. While backpressure is set,
                            // the deadline only moves later: with 5 seconds left, a new 2 second
                            // wait keeps the 5 second deadline, and an 8 second wait moves it to 8
                            // seconds from now.
                            long delay = java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(Math.max(
                                    1_000L, SharingRetryBackoff.retryAfterMillis(error)));
                            if (powerBackpressure == null || nextPower - now < delay) {
                                nextPower = now + delay;
                            }
                            powerBackpressure = error;
                        } else if (clock.getAsLong() - nextPower >= 0) {
                            powerBackpressure = null;
                        }
                    }
                });
    }

    public record Offer(boolean enabled, boolean active, LocalDate expiresOn,
                        boolean trialAvailable, long revision) {
        /**
         * Stands for no known offer, with revision 0.
         */
        static Offer disabled() { return new Offer(false, false, null, false, 0L); }
        static Offer parse(JsonObject value) {
            // An absent or JSON null expiry becomes an empty string and then a null expiresOn,
            // which makes the party unavailable. Missing required fields throw, and refresh treats
            // that as an error.
            String date = value.has("party_promotion_expires_on")
                    && !value.get("party_promotion_expires_on").isJsonNull()
                    ? value.get("party_promotion_expires_on").getAsString() : "";
            return new Offer(value.get("party_promotion_enabled").getAsBoolean(),
                    value.get("party_promotion_active").getAsBoolean(),
                    date.isEmpty() ? null : LocalDate.parse(date),
                    value.get("patreon_trial_available").getAsBoolean(),
                    value.get("revision").getAsLong());
        }
        public boolean partyAvailable() { return partyAvailableAt(Instant.now()); }

        /** Available until the start of the expiry day in Toronto time. */
        boolean partyAvailableAt(Instant now) {
            // Availability ends as the expiry day begins, so the offer is not available on the
            // expiry day itself.
            return enabled && active && expiresOn != null
                    && now.isBefore(expiresOn.atStartOfDay(ZoneId.of("America/Toronto")).toInstant());
        }
    }
}
