/*
 * Tracks a section's expanded flag and a 180 ms cubic ease-out of a reveal fraction between 0
 * (collapsed) and 1 (expanded), and converts that fraction into the pixel height to remove from a
 * card.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SettingsSectionState {
    static final long DURATION_MS = 180L;
    static final int COLLAPSED_HEIGHT = 19;
    private boolean expanded = true;
    private float from = 1.0f;
    private long startedAt;
    private boolean moving;

    SettingsSectionState() {
        this(true);
    }

    SettingsSectionState(boolean expanded) { this.expanded = expanded; }

    boolean expanded() { return expanded; }

    float reveal(long now, boolean animate) {
        float target = expanded ? 1.0f : 0.0f;
        if (!moving) return target;
        // Once the duration has passed, moving is cleared so later calls return the target
        // directly.
        if (!animate || now - startedAt >= DURATION_MS) { moving = false; return target; }
        float p = Math.max(0.0f, Math.min(1.0f, (now - startedAt) / (float) DURATION_MS));
        // Cubic ease-out.
        float eased = 1.0f - (1.0f - p) * (1.0f - p) * (1.0f - p);
        return from + (target - from) * eased;
    }

    void toggle(long now, boolean animate) {
        // Starting from the current fraction lets a reversal mid-animation continue without a
        // jump.
        from = reveal(now, animate);
        expanded = !expanded;
        startedAt = now;
        moving = animate;
    }

    void expand() { expanded = true; moving = false; }

    /**
     * A 119 px card at reveal 0.25 loses round(100 * 0.75) = 75 px; cards of 19 px or less lose
     * nothing.
     */
    static int removedHeight(int fullHeight, float reveal) {
        return Math.round(Math.max(0, fullHeight - COLLAPSED_HEIGHT) * (1.0f - reveal));
    }
}
