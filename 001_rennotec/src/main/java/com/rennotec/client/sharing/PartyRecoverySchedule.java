/*
 * Allows up to three recovery reads per request and keeps a generation so that stale completions
 * cannot change the count. A successful current read ends recovery, and a throttled one refunds an
 * attempt. canRead always passes for non-local-only, paid or pending-accept parties; otherwise it
 * passes only while attempts remain.
 */
package com.rennotec.client.sharing;

final class PartyRecoverySchedule {
    private int remaining = 3;
    private long generation;

    void request() {
        remaining = 3;
        generation++;
    }

    long started() {
        remaining = Math.max(0, remaining - 1);
        return generation;
    }

    void throttled(long request) {
        if (request != generation) return;
        remaining = Math.min(3, remaining + 1);
    }

    boolean completed(long request, boolean failed) {
        if (request != generation) return remaining > 0;
        if (!failed) remaining = 0;
        return remaining > 0;
    }

    boolean canRead(boolean localOnly, boolean paid, boolean acceptedPartyPending) {
        return !localOnly || paid || acceptedPartyPending || remaining > 0;
    }
}
