/*
 * Shared static helpers for UI animation. The animation mode is read from the config and falls
 * back to ALL when the config or its value is missing. The class also gives time-based progress
 * and easing curves that map 0..1 onto 0..1, plus one fixed open-animation profile.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;

import net.minecraft.util.Mth;

final class UiAnimations {
    static final OpenProfile DEFAULT_ALL_OPEN_PROFILE =
            new OpenProfile("Balanced", 220L, 0.94f, 8f, 0.010f, Curve.OUT_QUART);

    private UiAnimations() {
    }

    static ModConfig.UiAnimationMode mode() {
        ModConfig cfg = WaypointsClient.getConfig();
        return cfg != null && cfg.uiAnimationMode != null ? cfg.uiAnimationMode : ModConfig.UiAnimationMode.ALL;
    }

    static boolean all() {
        return mode() == ModConfig.UiAnimationMode.ALL;
    }

    /**
     * enabled covers every mode except NONE, while all is true only for ALL.
     */
    static boolean enabled() {
        return mode() != ModConfig.UiAnimationMode.NONE;
    }

    static float progress(long startedAtMs, long durationMs) {
        // Progress reads as finished (1) when animations are off or the start time or duration is
        // not positive. Otherwise it is elapsed time over duration, clamped: started 110 ms ago
        // with a 220 ms duration gives 0.5.
        if (!enabled() || startedAtMs <= 0L || durationMs <= 0L) {
            return 1f;
        }
        return Mth.clamp((float) (System.currentTimeMillis() - startedAtMs) / durationMs, 0f, 1f);
    }

    static float easeOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        float inv = 1f - t;
        // At t = 0.5: 1 - 0.5³ = 0.875.
        return 1f - inv * inv * inv;
    }

    static float easeInCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * t;
    }

    static OpenProfile allOpenProfile() {
        return DEFAULT_ALL_OPEN_PROFILE;
    }

    static float ease(float t, Curve curve) {
        t = Mth.clamp(t, 0f, 1f);
        // A null curve is treated as OUT_CUBIC. SMOOTH is smoothstep, so t = 0.5 stays 0.5.
        return switch (curve != null ? curve : Curve.OUT_CUBIC) {
            case OUT_CUBIC -> easeOutCubic(t);
            case OUT_QUART -> 1f - (float) Math.pow(1f - t, 4);
            case SMOOTH -> t * t * (3f - 2f * t);
        };
    }

    static float easeInOutCubic(float t) {
        t = Mth.clamp(t, 0f, 1f);
        // The curve is cubic on both halves: t = 0.25 gives 4 · 0.015625 = 0.0625, and t = 0.75
        // gives 1 - 0.5³ / 2 = 0.9375.
        return t < 0.5f
                ? 4f * t * t * t
                : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    enum Curve {
        OUT_CUBIC,
        OUT_QUART,
        SMOOTH
    }

    record OpenProfile(String name, long durationMs, float startScale, float slideUpPx, float overshoot, Curve curve) {
    }
}
