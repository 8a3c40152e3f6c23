/*
 * Picks either a full presence refresh or a lighter roster-and-cleanup refresh from the sharing
 * state, and runs the chosen callbacks at once on the caller's thread.
 */
package com.rennotec.client.sharing;

final class PartyPresenceRefresh {
    private PartyPresenceRefresh() {
    }

    static void request(boolean cloudConfirmed, boolean localOnly, boolean nativeActive,
                        boolean acceptancePending, Runnable fullRefresh, Runnable rosterRefresh,
                        Runnable cleanupRefresh) {
        // The four-flag form never skips the roster refresh.
        request(cloudConfirmed, localOnly, nativeActive, acceptancePending,
                false, fullRefresh, rosterRefresh, cleanupRefresh);
    }

    static void request(boolean cloudConfirmed, boolean localOnly, boolean nativeActive,
                        boolean acceptancePending, boolean worldOnly, Runnable fullRefresh,
                        Runnable rosterRefresh, Runnable cleanupRefresh) {
        // A full refresh runs when acceptance is pending, or when the cloud is unconfirmed and
        // either local-only or native mode is on; all false except nothing pending still takes the
        // light path.
        if (acceptancePending || !(cloudConfirmed || (!localOnly && !nativeActive))) {
            fullRefresh.run();
        } else {
            // worldOnly drops just the roster step, and cleanup runs either way.
            if (!worldOnly) rosterRefresh.run();
            cleanupRefresh.run();
        }
    }
}
