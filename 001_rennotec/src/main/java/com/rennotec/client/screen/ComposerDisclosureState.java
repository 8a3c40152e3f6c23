/*
 * Holds one row's open/closed animation: a settled progress in 0..1 plus a start value, a target
 * value and a start time. While active is set, current() eases between start and target over 220
 * ms.
 */
package com.rennotec.client.screen;

import net.minecraft.util.Mth;

/** One row's open/closed animation state. */
final class ComposerDisclosureState {
    static final long DURATION_MS = 220L;
    float progress;
    float startProgress;
    float targetProgress;
    boolean targetExpanded;
    long startMs;
    boolean active;

    ComposerDisclosureState(float progress) {
        this.progress = Mth.clamp(progress, 0f, 1f);
        this.startProgress = this.progress;
        this.targetProgress = this.progress;
        this.targetExpanded = this.progress >= 0.5f;
    }

    float current(long now) {
        if (!active) return progress;
        // If now is before startMs, elapsed time counts as zero and the result is startProgress;
        // e.g. 110 ms elapsed gives t = 0.5.
        float t = Math.max(0L, now - startMs) / (float) DURATION_MS;
        float eased = UiAnimations.easeInOutCubic(t);
        return Mth.lerp(eased, startProgress, targetProgress);
    }
}
