/*
 * Accumulates seconds from per-frame nanosecond timestamps: start clears the state and begins
 * playing, each advance adds the gap since the previous call, and finished turns true once the
 * total reaches the duration.
 */
package com.rennotec.client.screen;

/** Converts monotonic frame samples into a pause-aware celebration duration. */
final class MembershipCelebrationClock {
    static final double DURATION = 3.2;

    private final double duration;
    private long previous;
    private boolean focused;
    private boolean playing;
    private double seconds;

    MembershipCelebrationClock() {
        this(DURATION);
    }

    MembershipCelebrationClock(double duration) {
        this.duration = duration;
    }

    void reset() {
        playing = false;
        seconds = 0d;
        previous = 0L;
        focused = false;
    }

    void start() {
        reset();
        playing = true;
    }

    boolean started() {
        return playing;
    }

    double seconds() {
        return seconds;
    }

    boolean finished() {
        return playing && seconds >= duration;
    }

    void advance(long now, boolean active) {
        if (playing && active && focused && previous != 0L) {
            // Time counts only when a previous sample exists and the window was active on both
            // samples. Each step is clamped to 0..0.1 s, so a 2-second stall adds only 0.1 s.
            seconds = Math.min(duration, seconds + Math.max(0d, Math.min(0.100d, (now - previous) / 1e9d)));
        }
        previous = now;
        focused = active;
    }
}
