package com.rennotec.client.screen;

/**
 * Tracks a press-and-hold that must last three seconds before a reset fires. Callers pass the
 * current time in milliseconds.
 */
final class SettingsResetHold {
    static final long DURATION_MS = 3_000L;

    private boolean holding;
    private long startedMs;

    void start(long now) {
        holding = true;
        startedMs = now;
    }

    void cancel() {
        holding = false;
    }

    boolean isHolding() {
        return holding;
    }

    long remainingMs(long now) {
        if (!holding) return DURATION_MS;
        // The inner clamp treats a clock going backwards as zero elapsed. For example, 1,200 ms
        // into the hold leaves 1,800.
        return Math.max(0L, DURATION_MS - Math.max(0L, now - startedMs));
    }

    float progress(long now) {
        return holding ? 1f - remainingMs(now) / (float) DURATION_MS : 0f;
    }

    boolean complete(long now) {
        if (!holding || remainingMs(now) > 0L) return false;
        cancel();
        return true;
    }
}
