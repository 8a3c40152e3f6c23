/*
 * Debounces uploads of local changes: the first change after a clean state sets a due time 350 ms
 * ahead, and later changes do not push it back, so changes at 1000 and 1200 are both due at 1350.
 * Callers poll ready or canUpload, call consumed after taking the upload, and report failures
 * through failed.
 */
package com.rennotec.client.sharing;

final class SharingUploadSchedule {
    private static final long DEBOUNCE_MS = 350L;
    private boolean dirty;
    private long due;

    void changed(long now) {
        if (!dirty) due = now + DEBOUNCE_MS;
        dirty = true;
    }

    boolean ready(long now) {
        return dirty && now >= due;
    }

    boolean pending() {
        return dirty;
    }

    boolean canUpload(long now, boolean writing, boolean recoveryRequired) {
        return ready(now) && !writing && !recoveryRequired;
    }

    boolean deferRefresh(long now, long requestedAt, boolean recoveryRequired) {
        // Refreshes wait while an upload is pending, unless recovery is required or the refresh
        // has waited 2000 ms.
        return dirty && !recoveryRequired && !refreshOverdue(now, requestedAt);
    }

    boolean refreshOverdue(long now, long requestedAt) {
        return now - requestedAt >= 2000L;
    }

    long queuedMs(long now) {
        return dirty ? Math.max(0L, now - (due - DEBOUNCE_MS)) : 0L;
    }

    void consumed() {
        dirty = false;
    }

    // Throttled failures reschedule the upload after the server's delay; other failures are reported.
    boolean failed(Throwable error, long now) {
        if (!SharingRetryBackoff.isThrottled(error)) return error != null;
        // The work is marked pending again with its due time moved to the server delay, for
        // example now + 5000 for a 5000 ms retry.
        changed(now);
        due = Math.max(due, now + SharingRetryBackoff.retryAfterMillis(error));
        return false;
    }
}
