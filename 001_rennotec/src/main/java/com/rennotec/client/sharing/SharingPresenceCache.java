/*
 * Confirms to the backend that the current session is present at a world location, and keeps that
 * confirmation for 32 seconds so callers can reuse it. ensure returns true at once for a fresh
 * confirmation with the same visible players, joins or follows a request already in flight for the
 * same location, or starts a new one. generation marks which request is current, and lifecycle
 * marks moves between locations. Both rise on clear, so outstanding futures fail with a context
 * change instead of confirming old state.
 */
package com.rennotec.client.sharing;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

final class SharingPresenceCache {
    /** Slightly longer than the 30 second presence heartbeat. */
    static final long REUSE_MS = 32_000L;

    interface Request {
        CompletableFuture<Boolean> send(String session, SharingWorldContext context);
    }

    private final Request request;
    private final LongSupplier clock;
    private String token = "";
    private SharingWorldContext confirmed, pendingContext;
    private long confirmedAt, generation, lifecycle;
    private CompletableFuture<Boolean> pending;

    SharingPresenceCache(Request request, LongSupplier clock) {
        this.request = request;
        this.clock = clock;
    }

    synchronized boolean confirmed(String session, SharingWorldContext context) {
        // Compares location only; ensure checks the visible players separately.
        return token.equals(session) && confirmed != null && confirmed.sameLocation(context)
                && clock.getAsLong() - confirmedAt <= REUSE_MS;
    }

    synchronized CompletableFuture<Boolean> ensure(
            String session, SharingWorldContext context, boolean force) {
        if (!token.equals(session)) {
            clear();
            token = session;
        }
        // Compares against the in-flight location if there is one, otherwise against the confirmed
        // one.
        if (pendingContext != null ? !pendingContext.sameLocation(context)
                : confirmed != null && !confirmed.sameLocation(context)) {
            // Moving to another location invalidates callers waiting on the previous one.
            lifecycle++;
        }
        // force skips only this reuse path; a request in flight for the same location is still
        // joined below.
        if (!force && confirmed(session, context)
                && confirmed.visiblePlayers().equals(context.visiblePlayers())) {
            return CompletableFuture.completedFuture(true);
        }
        if (pending != null && pendingContext.sameLocation(context)) {
            if (pendingContext.visiblePlayers().equals(context.visiblePlayers())) return pending;
            long waitingAt = lifecycle;
            // Same location but different visible players: waits for the current request, then
            // runs ensure again with the new players, unless the location moved or the cache was
            // cleared in the meantime.
            return pending.thenCompose(ignored -> {
                synchronized (SharingPresenceCache.this) {
                    if (waitingAt != lifecycle) return CompletableFuture.failedFuture(
                            new IllegalStateException("Sharing context changed."));
                    return ensure(session, context, false);
                }
            });
        }
        // A new request supersedes any in-flight one, whose completion will see another generation
        // and fail its own promise.
        long current = ++generation;
        pendingContext = context;
        CompletableFuture<Boolean> promise = new CompletableFuture<>();
        pending = promise;
        request.send(session, context).whenComplete((online, error) -> {
            boolean stale;
            synchronized (SharingPresenceCache.this) {
                stale = current != generation;
                if (!stale) {
                    pending = null;
                    pendingContext = null;
                    // Only an explicit true is recorded; false or an error leaves the previous
                    // confirmation as it was.
                    if (error == null && Boolean.TRUE.equals(online)) {
                        confirmed = context;
                        confirmedAt = clock.getAsLong();
                    }
                }
            }
            // The promise is completed after the lock is released.
            if (stale) promise.completeExceptionally(
                    new IllegalStateException("Sharing context changed."));
            else if (error != null) promise.completeExceptionally(error);
            else if (!Boolean.TRUE.equals(online)) promise.completeExceptionally(
                    new IllegalStateException("Could not confirm sharing presence."));
            else promise.complete(true);
        });
        return promise;
    }

    synchronized void clear() {
        generation++;
        lifecycle++;
        token = "";
        confirmed = null;
        confirmedAt = 0L;
        pending = null;
        pendingContext = null;
    }
}
