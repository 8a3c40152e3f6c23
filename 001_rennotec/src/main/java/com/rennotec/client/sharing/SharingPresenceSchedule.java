/*
 * Decides when a presence heartbeat should go out for the current context. It allows one at a
 * time, at most one start per 250 milliseconds, and a repeat for an unchanged context every 30
 * seconds.
 */
package com.rennotec.client.sharing;

/** Coalesces context changes and schedules 30 second presence heartbeats. */
final class SharingPresenceSchedule {
    private static final long REFRESH_MS = 30_000L;
    private static final long COALESCE_MS = 250L;
    private static final long RETRY_MS = 1_000L;

    private SharingWorldContext requested;
    private long nextHeartbeat, nextAllowed, generation;
    private boolean pending;

    /** Returns a nonzero request id when a presence heartbeat should be sent. */
    long begin(SharingWorldContext context, long now) {
        // Example: begin at 0 returns 1. After completion at 100, begin with a new context at 200
        // returns 0 because nextAllowed is 250, and at 260 it returns 2.
        if (pending || now < nextAllowed || context.equals(requested) && now < nextHeartbeat) return 0L;
        requested = context;
        nextHeartbeat = now + REFRESH_MS;
        nextAllowed = now + COALESCE_MS;
        pending = true;
        return ++generation;
    }

    void completed(long id, boolean accepted, long now) {
        // Results for any id other than the latest are ignored.
        if (id != generation) return;
        pending = false;
        // After a rejected heartbeat, the next one for any context may go out after 1 second.
        if (!accepted) nextHeartbeat = nextAllowed = now + RETRY_MS;
    }

    void clear() {
        generation++;
        requested = null;
        nextHeartbeat = nextAllowed = 0L;
        pending = false;
    }
}
