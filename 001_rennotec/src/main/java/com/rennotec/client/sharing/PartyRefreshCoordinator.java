package com.rennotec.client.sharing;

/**
 * Drops results of superseded requests and holds reconciliation back while an upload is writing.
 */
final class PartyRefreshCoordinator {
    private long generation;
    private Runnable deferred;

    long begin() {
        // Any earlier request belongs to an older generation and is no longer accepted.
        return ++generation;
    }

    boolean accepts(long request) {
        return request == generation;
    }

    void complete(long request, boolean writing, Runnable reconciliation) {
        if (!accepts(request)) return;
        if (writing) {
            // Keep only the newest reconciliation until the pending upload settles.
            deferred = reconciliation;
        } else {
            reconciliation.run();
        }
    }

    void afterSuccessfulUpload() {
        Runnable reconciliation = deferred;
        deferred = null;
        if (reconciliation != null) reconciliation.run();
    }

    void afterThrottledUpload() {
        // A throttled upload releases the deferred reconciliation as well.
        afterSuccessfulUpload();
    }

    /**
     * The deferred reconciliation is also discarded, so a stale one never runs after the next
     * upload.
     */
    void invalidate() {
        generation++;
        deferred = null;
    }
}
