package com.rennotec.client;

/** Detects a HUD that is drawn less often than frames are rendered. */
public final class HudCacheDetector {
    /**
     * Two-second windows, measured on the caller's nanosecond clock.
     */
    static final long WINDOW_NANOS = 2_000_000_000L;
    // Windows with a lower average frame rate are not judged.
    static final int MINIMUM_FRAME_RATE = 45;
    // A window is throttled when the HUD draw rate falls below this share of the frame rate.
    static final double THROTTLED_SHARE = 0.60;
    // Consecutive throttled windows required before reporting.
    static final int WINDOWS_BEFORE_REPORTING = 3;

    private long windowStartedAt;
    private int hudDrawsThisWindow;
    private long frameRateSumThisWindow;
    private int samplesThisWindow;
    private int consecutiveThrottledWindows;
    private boolean reported;
    private boolean started;

    /**
     * Returns true once, on the draw that closes the third throttled window in a row; afterwards
     * always false. The closing draw counts in that window, which may run past two seconds.
     */
    public boolean observeHudDraw(int framesPerSecond, long nowNanos) {
        if (reported) return false;
        if (!started) {
            started = true;
            windowStartedAt = nowNanos;
        }
        hudDrawsThisWindow++;
        // A rate of 0 means unknown and is left out of the average. A window with no known rate is
        // never judged throttled.
        if (framesPerSecond > 0) {
            frameRateSumThisWindow += framesPerSecond;
            samplesThisWindow++;
        }
        long elapsed = nowNanos - windowStartedAt;
        if (elapsed < WINDOW_NANOS) return false;
        boolean throttled = windowWasThrottled(elapsed);
        // Any window not judged throttled, including one below 45 fps, restarts the streak.
        consecutiveThrottledWindows = throttled ? consecutiveThrottledWindows + 1 : 0;
        hudDrawsThisWindow = 0;
        frameRateSumThisWindow = 0;
        samplesThisWindow = 0;
        windowStartedAt = nowNanos;
        if (consecutiveThrottledWindows < WINDOWS_BEFORE_REPORTING) return false;
        reported = true;
        return true;
    }

    private boolean windowWasThrottled(long elapsedNanos) {
        if (samplesThisWindow == 0 || elapsedNanos <= 0) return false;
        double averageFps = (double) frameRateSumThisWindow / samplesThisWindow;
        if (averageFps < MINIMUM_FRAME_RATE) return false;
        double seconds = elapsedNanos / 1_000_000_000.0;
        // A 2 s window with 50 draws gives 25 draws/s. At 60 fps the threshold is 36, so the
        // window is throttled.
        double hudRendersPerSecond = hudDrawsThisWindow / seconds;
        return hudRendersPerSecond < averageFps * THROTTLED_SHARE;
    }

    public boolean hasReported() { return reported; }
}
