/*
 * Keeps a current rectangle and a target rectangle as floats. setTarget records the target, tick
 * moves the current edges part of the way there each frame, and snap jumps straight to it. When
 * animations are off, or on the first setTarget after construction or reset, the current bounds
 * jump to the target, so the highlight does not slide in from zero.
 */
package com.rennotec.client.screen;

/** Animated highlight bounds that ease toward a target rectangle. */
final class PillIndicator {
    float x0;
    float y0;
    float x1;
    float y1;
    float tx0;
    float ty0;
    float tx1;
    float ty1;
    boolean initialized;

    void setTarget(int nx0, int ny0, int nx1, int ny1) {
        tx0 = nx0;
        ty0 = ny0;
        tx1 = nx1;
        ty1 = ny1;
        if (!initialized || !UiAnimations.enabled()) {
            x0 = tx0;
            y0 = ty0;
            x1 = tx1;
            y1 = ty1;
            initialized = true;
        }
    }

    void tick(long dtMs) {
        if (!initialized) {
            return;
        }
        if (!UiAnimations.enabled()) {
            x0 = tx0;
            y0 = ty0;
            x1 = tx1;
            y1 = ty1;
            return;
        }
        // Exponential approach with a 55 ms half-life.
        float k = 1.0f - (float) Math.pow(0.5, Math.max(0L, dtMs) / 55.0);
        k = k < 0.0f ? 0.0f : (k > 1.0f ? 1.0f : k);
        x0 += (tx0 - x0) * k;
        y0 += (ty0 - y0) * k;
        x1 += (tx1 - x1) * k;
        y1 += (ty1 - y1) * k;
    }

    void snap() {
        if (initialized) {
            x0 = tx0;
            y0 = ty0;
            x1 = tx1;
            y1 = ty1;
        }
    }

    void reset() {
        initialized = false;
    }
}
