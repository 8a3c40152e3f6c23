package com.rennotec.client.screen;

/**
 * Detects first-time membership acceptance without replaying on repeated visits.
 */
final class MembershipCelebrationTrigger {
    private boolean pending;

    MembershipCelebrationTrigger(boolean membershipAlreadyActive) {
        // Members who are already active never get a pending celebration.
        pending = !membershipAlreadyActive;
    }

    void linking() {
        // Re-arms the trigger so the next active result celebrates, even for a trigger created as
        // active.
        pending = true;
    }

    /** Returns true once when a pending celebration meets a signed-in, paid state. */
    boolean continueWith(boolean signedIn, boolean membershipActive) {
        if (!pending || !signedIn || !membershipActive) {
            return false;
        }
        pending = false;
        return true;
    }
}
