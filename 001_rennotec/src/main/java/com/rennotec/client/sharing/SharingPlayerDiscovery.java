/*
 * Caches the lists of verified sharing players for the current token and world context: one list
 * for the local scope and one for the network scope. load confirms presence through the presence
 * cache before it asks the backend, shares one in-flight request per scope, and reuses a result
 * for 3 seconds. recent returns the last list as a 30 second preview without sending a request.
 * Changing the token or context, or calling invalidate or clear, bumps generation, so replies
 * already in flight fail instead of filling the new cache.
 */
package com.rennotec.client.sharing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;

final class SharingPlayerDiscovery {
    private static final long PREVIEW_MS = 30_000L;
    private static final long FRESH_MS = 3_000L;

    interface Request {
        CompletableFuture<List<SharingApiClient.Player>> send(
                String token, SharingWorldContext context, boolean network);
    }

    private final SharingPresenceCache presence;
    private final Request request;
    private final LongSupplier clock;
    /**
     * Keyed by the network flag, so it holds at most two entries.
     */
    private final Map<Boolean, Entry> entries = new HashMap<>();
    private String token = "";
    private SharingWorldContext context;
    private long generation;

    SharingPlayerDiscovery(
            SharingPresenceCache presence, Request request, LongSupplier clock) {
        this.presence = presence;
        this.request = request;
        this.clock = clock;
    }

    synchronized List<SharingApiClient.Player> recent(
            String token, SharingWorldContext context, boolean network) {
        // Switching the token or context empties both entries first.
        select(token, context);
        Entry entry = entries.get(network);
        return entry != null && entry.players != null
                && clock.getAsLong() - entry.at <= PREVIEW_MS ? entry.players : List.of();
    }

    synchronized CompletableFuture<List<SharingApiClient.Player>> load(
            String token, SharingWorldContext context, boolean force, boolean network) {
        select(token, context);
        Entry entry = entries.computeIfAbsent(network, ignored -> new Entry());
        if (!force && entry.players != null && clock.getAsLong() - entry.at <= FRESH_MS) {
            return CompletableFuture.completedFuture(entry.players);
        }
        // An in-flight request is shared even when force is set, so forced loads do not stack up.
        if (entry.pending != null) return entry.pending;

        long currentGeneration = generation;
        CompletableFuture<List<SharingApiClient.Player>> promise = new CompletableFuture<>();
        entry.pending = promise;
        // Presence is confirmed first; if that fails, the player request is skipped and the error
        // goes to the caller.
        presence.ensure(token, context, false)
                .thenCompose(ignored -> request.send(token, context, network))
                .whenComplete((value, error) -> {
                    synchronized (SharingPlayerDiscovery.this) {
                        // Cleared before the stale check, so a later load on this entry starts a
                        // new request.
                        entry.pending = null;
                        if (currentGeneration != generation) {
                            promise.completeExceptionally(
                                    new IllegalStateException("Sharing context changed."));
                            return;
                        }
                        if (error == null) {
                            // Stored as an unmodifiable copy with its time; a failure leaves the
                            // previous list and time in place.
                            entry.players = List.copyOf(value);
                            entry.at = clock.getAsLong();
                        }
                    }
                    if (error == null) promise.complete(entry.players);
                    else promise.completeExceptionally(error);
                });
        return promise;
    }

    private void select(String nextToken, SharingWorldContext nextContext) {
        // context starts as null, so the first call always clears and stores.
        if (!token.equals(nextToken) || !nextContext.equals(context)) {
            clear();
            token = nextToken;
            context = nextContext;
        }
    }

    /** Drops the cached lists but keeps the token and context, so the next load asks again. */
    synchronized void invalidate() {
        generation++;
        entries.clear();
    }

    synchronized void clear() {
        generation++;
        entries.clear();
        token = "";
        context = null;
    }

    private static final class Entry {
        List<SharingApiClient.Player> players;
        long at;
        CompletableFuture<List<SharingApiClient.Player>> pending;
    }
}
