/*
 * Helpers for UI animation timing. They read the configured animation mode, falling back to ALL
 * when the config or its mode is missing. They turn a start time and a duration into progress
 * clamped to 0..1 and map that progress through easing curves. When animations are off, progress
 * reports 1, so callers jump straight to the end state.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class WwAnimations {
    private WwAnimations() {}

    static WwConfig.UiAnimationMode mode() {
        WwConfig cfg = rennoTecClient.getConfig();
        return cfg != null && cfg.uiAnimationMode != null
                ? cfg.uiAnimationMode
                : WwConfig.UiAnimationMode.ALL;
    }

    static boolean all() {
        return mode() == WwConfig.UiAnimationMode.ALL;
    }

    static boolean enabled() {
        return mode() != WwConfig.UiAnimationMode.NONE;
    }

    static float progress(long startedAtMs, long durationMs) {
        // Reports finished when the mode is NONE, when no start time is set (0 or less), or when
        // the duration is not positive. Example: started 110 ms ago with a 220 ms duration gives
        // 0.5.
        if (!enabled() || startedAtMs <= 0L || durationMs <= 0L) return 1f;
        float p = (float) (System.currentTimeMillis() - startedAtMs) / durationMs;
        return class_3532.method_15363(p, 0f, 1f);
    }

    static float easeOutCubic(float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        float inv = 1f - t;
        // Example: t=0.5 gives inv=0.5 and a result of 1-0.125=0.875.
        return 1f - inv * inv * inv;
    }

    static final OpenProfile DEFAULT_ALL_OPEN_PROFILE =
            new OpenProfile("Balanced", 220, 0.94f, 8f, 0.010f, Curve.OUT_QUART);

    @Environment(EnvType.CLIENT)
    record OpenProfile(
            String name,
            long durationMs,
            float startScale,
            float slideUpPx,
            float overshoot,
            Curve curve
    ) {
    }

    static OpenProfile allOpenProfile() {
        return DEFAULT_ALL_OPEN_PROFILE;
    }

    @Environment(EnvType.CLIENT)
    enum Curve {
        OUT_CUBIC,
        OUT_QUART,
        SMOOTH
    }

    static float ease(float t, Curve curve) {
        t = class_3532.method_15363(t, 0f, 1f);
        // A null curve falls back to OUT_CUBIC.
        return switch (curve != null ? curve : Curve.OUT_CUBIC) {
            case OUT_CUBIC -> easeOutCubic(t);
            case OUT_QUART -> 1f - (float) Math.pow(1f - t, 4.0);
            case SMOOTH -> t * t * (3f - 2f * t);
        };
    }

    static float easeInOutCubic(float t) {
        t = class_3532.method_15363(t, 0f, 1f);
        // Each half is scaled separately: t=0.25 gives 0.0625, and t=0.75 gives 1-0.125/2=0.9375.
        return t < 0.5f
                ? 4f * t * t * t
                : 1f - (float) Math.pow(-2f * t + 2f, 3.0) / 2f;
    }
}
