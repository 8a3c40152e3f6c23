/*
 * Holds the fixed detail line and, on each call, picks one of two titles at random.
 */
package com.rennotec.client.screen;

import java.util.concurrent.ThreadLocalRandom;

/** Text shown by the membership celebration overlay. */
final class MembershipCelebrationCopy {
    static final String DETAIL = "Your membership is active.";

    private MembershipCelebrationCopy() {
    }

    static String chooseTitle() {
        return ThreadLocalRandom.current().nextBoolean()
            ? "You're a part of what's next."
            : "Thanks for making this possible.";
    }
}
