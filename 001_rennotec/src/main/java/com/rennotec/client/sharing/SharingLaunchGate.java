/*
 * Decides whether client sharing may proceed by probing a server status endpoint, with the result
 * held in a small state machine. UNCHECKED moves to CHECKING when open() starts a probe, then to
 * SUPPORTED or DEPRECATED on a verdict, or back to UNCHECKED with a backoff deadline on failure.
 * DEPRECATED is left only through forget() or assumeSupported(), so later probe results cannot
 * reopen it. require() and closedError() turn a closed gate into a SharingApiException for
 * callers. verdict() maps an HTTP status and body to a Verdict or throws ProbeFailure, which
 * drives the retry delay.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

final class SharingLaunchGate {
    interface Probe { CompletableFuture<Verdict> check(); }
    /**
     * Uses the real HTTP probe, wall clock and thread-local random; the constructor accepts
     * substitutes, so timing and jitter can be fixed.
     */
    static final SharingLaunchGate SHARED = new SharingLaunchGate(SharingLaunchGate::httpProbe,
            System::currentTimeMillis, () -> ThreadLocalRandom.current().nextDouble());
    private static final long MAX_DELAY_MS = 5 * 60_000L;
    private static final long BASE_DELAY_MS = 2_000L;
    record Verdict(boolean deprecated, long retryAfterMillis, SharingBlockReason reason) {
        Verdict(boolean deprecated, long retryAfterMillis) {
            this(deprecated, retryAfterMillis, SharingBlockReason.UPDATE_REQUIRED);
        }
    }
    /**
     * Carries the server's parsed Retry-After so finished() can keep the next attempt from coming
     * sooner.
     */
    static final class ProbeFailure extends RuntimeException {
        private final long retryAfterMillis;
        ProbeFailure(String message, long retryAfterMillis) {
            super(message); this.retryAfterMillis = retryAfterMillis;
        }
        long retryAfterMillis() { return retryAfterMillis; }
    }
    private enum State { UNCHECKED, CHECKING, SUPPORTED, DEPRECATED }
    private final Probe probe;
    private final LongSupplier clock;
    private final DoubleSupplier random;
    private State state = State.UNCHECKED;
    private SharingBlockReason blockReason = SharingBlockReason.UPDATE_REQUIRED;
    /**
     * Epoch milliseconds before which open() will not start a probe; 0 allows one at once.
     */
    private long nextAttemptAt;
    /**
     * Consecutive failed probes, capped at 16 and reset on a verdict or by forget().
     */
    private int failures;

    SharingLaunchGate(Probe probe, LongSupplier clock, DoubleSupplier random) {
        this.probe = probe; this.clock = clock; this.random = random;
    }

    // Starts a status probe when due; reports open only once the client is known to be supported.
    boolean open() {
        // The probe is started under the lock but its handler is attached after release, so an
        // already-completed future runs finished() without open() still holding the monitor.
        CompletableFuture<Verdict> attempt = null;
        synchronized (this) {
            if (state == State.SUPPORTED) return true;
            if (state == State.DEPRECATED || state == State.CHECKING) return false;
            if (clock.getAsLong() < nextAttemptAt) return false;
            state = State.CHECKING;
            // A probe that throws synchronously becomes a failed future so it takes the backoff
            // path instead of leaving the state stuck at CHECKING.
            try { attempt = probe.check(); } catch (RuntimeException error) {
                attempt = CompletableFuture.failedFuture(error);
            }
        }
        attempt.whenComplete(this::finished);
        // Returns false even after starting a probe; callers see SUPPORTED only on a later call.
        return false;
    }

    synchronized boolean deprecated() { return state == State.DEPRECATED; }
    synchronized SharingBlockReason blockReason() { return blockReason; }
    synchronized void markBlocked(SharingBlockReason reason) {
        blockReason = Objects.requireNonNull(reason); state = State.DEPRECATED;
    }
    void latchDeprecated() {
        synchronized (this) { state = State.DEPRECATED; }
    }
    synchronized void assumeSupported() {
        state = State.SUPPORTED; blockReason = SharingBlockReason.UPDATE_REQUIRED;
    }
    /**
     * Restores the initial state with no backoff, so the next open() probes immediately.
     */
    synchronized void forget() {
        state = State.UNCHECKED; blockReason = SharingBlockReason.UPDATE_REQUIRED;
        nextAttemptAt = 0L; failures = 0;
    }
    synchronized long waitMillis() {
        // Reports a wait only while UNCHECKED; during CHECKING it is 0.
        return state == State.UNCHECKED ? Math.max(0, nextAttemptAt - clock.getAsLong()) : 0;
    }
    void markDeprecated() { synchronized (this) { if (state != State.DEPRECATED) state = State.DEPRECATED; } }

    void require() {
        if (!open()) throw closedError();
    }

    SharingApiClient.SharingApiException closedError() {
        // A deprecated client gets a one-hour retry hint, labelled outdated or blocked by the
        // stored reason.
        if (deprecated())
            return new SharingApiClient.SharingApiException(426,
                    blockReason() == SharingBlockReason.UPDATE_REQUIRED
                            ? "client_outdated" : "client_blocked", 60 * 60_000L);
        // The 1,000 ms floor gives a usable hint while CHECKING, where waitMillis() is 0.
        return new SharingApiClient.SharingApiException(503,
                "sharing_service_unavailable", Math.max(1_000L, waitMillis()), true);
    }

    private void finished(Verdict verdict, Throwable error) {
        synchronized (this) {
            // A block latched while the probe was in flight wins over its result.
            if (state == State.DEPRECATED) return;
            if (error == null && verdict != null) {
                failures = 0;
                state = verdict.deprecated() ? State.DEPRECATED : State.SUPPORTED;
                if (verdict.deprecated()) blockReason = verdict.reason();
            } else {
                // Exponential backoff with jitter, never shorter than the server's Retry-After.
                Throwable cause = error instanceof CompletionException
                        && error.getCause() != null ? error.getCause() : error;
                long served = cause instanceof ProbeFailure failure
                        ? failure.retryAfterMillis() : 0L;
                failures = Math.min(failures + 1, 16);
                // Doubles from 2,000 ms per failure: three failures give 8,000 ms; the ninth gives
                // 2,000 << 8 = 512,000, capped to 300,000.
                long backoff = Math.min(MAX_DELAY_MS, BASE_DELAY_MS << Math.min(failures - 1, 8));
                // Scales the backoff to 50–100 percent with the random value clamped to [0, 1]:
                // 8,000 ms at 0.25 becomes 5,000 ms.
                long jittered = (long) (backoff * (0.5
                        + 0.5 * Math.max(0.0, Math.min(1.0, random.getAsDouble()))));
                long delay = Math.max(jittered, served);
                // With a server delay, adds up to a fifth of it, at most 5,000 ms: 10,000 ms
                // served yields 10,000 to 12,000 ms.
                if (served > 0) delay += (long) (Math.max(0.0,
                        Math.min(1.0, random.getAsDouble())) * Math.min(5_000L, served / 5));
                nextAttemptAt = clock.getAsLong() + delay;
                state = State.UNCHECKED;
            }
        }
    }

    private static CompletableFuture<Verdict> httpProbe() {
        var request = HttpRequest.newBuilder(statusUri()).timeout(Duration.ofSeconds(8))
                .header("X-WSmoothie-Client", "rennoTec")
                .header("X-RennoTec-Version", ClientReleaseVersion.current())
                .header("Accept", "application/json").GET().build();
        return SharingHttpTransport.httpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> verdict(response.statusCode(),
                        response.headers().firstValue("Retry-After").orElse(""), response.body()));
    }

    static URI statusUri() {
        return SharingBackend.endpoint("/api/v3/client/status");
    }

    static Verdict verdict(int status, String retryAfter, String body) {
        // Parsed before the status checks so 426 verdicts and retryable failures both carry it.
        long served = SharingRetryBackoff.parseRetryAfter(retryAfter, System.currentTimeMillis());
        // A missing status endpoint counts as supported.
        if (status == 404) return new Verdict(false, 0L);
        if (status == 426) return new Verdict(true, served, SharingBlockReason.parse(body));
        // Throttling, server errors and any other non-200 status fail the probe, triggering
        // backoff.
        if (status == 429 || status >= 500) throw new ProbeFailure("status " + status, served);
        if (status != 200) throw new ProbeFailure("status " + status, served);
        try {
            // Blocked if either flag is true; a non-object body or non-boolean flag throws and
            // becomes a failure with no server delay.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            boolean blocked = json.has("blocked") && json.get("blocked").getAsBoolean()
                    || json.has("deprecated") && json.get("deprecated").getAsBoolean();
            return new Verdict(blocked, served, SharingBlockReason.parse(json));
        } catch (RuntimeException malformed) { throw new ProbeFailure("unreadable status", 0L); }
    }
}
