/*
 * Tracks when the party roster was last seen; it stays fresh for 90 seconds, and zero or a current
 * time earlier than that reads as stale.
 */
package com.rennotec.client.hoplite;

final class HoplitePartyRosterAuthority {
    private static final long MAX_AGE_MS = 90_000L;

    private long observedAt;

    void observed(long now) {
        observedAt = now;
    }

    void invalidate() {
        observedAt = 0L;
    }

    boolean fresh(long now) {
        return observedAt > 0L && now >= observedAt && now - observedAt <= MAX_AGE_MS;
    }
}
