/*
 * Converts wall-clock celebration seconds into effect time and into eased fades for docking, exit,
 * the message and dimming.
 */
package com.rennotec.client.screen;

/** Timing for the membership celebration. */
final class MembershipCelebrationTiming {
    static final double TOTAL_SECONDS = 7.4;

    static final double EFFECT_SECONDS = 3.6;
    private MembershipCelebrationTiming() {}

    /**
     * Runs at two-thirds speed to 1.6 over the first 2.4 s, then at four-thirds speed until it
     * caps at 3.2 when seconds reach 3.6, matching EFFECT_SECONDS; e.g. 3.0 s gives 2.4.
     */
    static double effectTime(double seconds) {
        double elapsed = Math.max(0, seconds);
        return elapsed <= 2.4
                ? elapsed * 0.6666666666666667
                : Math.min(3.2, 1.6 + (elapsed - 2.4) * 1.3333333333333335);
    }

    static double dock(double seconds) {
        return MembershipCelebrationRenderer.ease((seconds - 2.65) / 0.95);
    }

    static double exit(double seconds) {
        return MembershipCelebrationRenderer.ease((seconds - 6.7) / 0.7);
    }

    static double messageAlpha(double seconds) {
        return MembershipCelebrationRenderer.ease((seconds - 2.1) / 0.5) * (1.0 - exit(seconds));
    }

    /**
     * Dimming starts at 0.30 and reaches zero when docking completes at 3.6 s.
     */
    static double dim(double seconds) {
        return 0.30 * (1.0 - dock(seconds));
    }
}
