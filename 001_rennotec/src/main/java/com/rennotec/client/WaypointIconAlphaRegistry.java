package com.rennotec.client;

/**
 * Alpha for waypoint item icons. While {@link #renderWithAlpha} runs its draw on a thread, items
 * drawn on that thread get the alpha; the GUI item renderer mixin asks {@link #alphaFor} for each
 * item it draws.
 */
public final class WaypointIconAlphaRegistry {
    /** Null outside renderWithAlpha. */
    private static final ThreadLocal<Integer> ACTIVE_ALPHA = new ThreadLocal<>();

    private WaypointIconAlphaRegistry() {
    }

    /**
     * The alpha is clamped to 0..255. Nested calls restore the outer alpha when they end, even if
     * the draw throws.
     */
    public static void renderWithAlpha(int alpha, Runnable draw) {
        if (draw == null) return;
        Integer previous = ACTIVE_ALPHA.get();
        ACTIVE_ALPHA.set(Math.max(0, Math.min(255, alpha)));
        try {
            draw.run();
        } finally {
            if (previous == null) {
                ACTIVE_ALPHA.remove();
            } else {
                ACTIVE_ALPHA.set(previous);
            }
        }
    }

    /**
     * The alpha for an item being drawn now, or -1 when no alpha applies and it draws normally.
     */
    public static int alphaFor(Object item) {
        Integer alpha = ACTIVE_ALPHA.get();
        return item != null && alpha != null ? alpha : -1;
    }
}
