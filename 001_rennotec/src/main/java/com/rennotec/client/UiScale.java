/*
 * Works out how large to draw the waypoint menus relative to the game's own GUI scale. The
 * configured Small/Medium/Large value is normalised, adjusted for small screens, and scaled by
 * screen height against a 1440-pixel reference to give a target GUI scale. menuScaleFactor divides
 * that target by the current GUI scale and snaps the result so that factor times GUI scale is a
 * whole number. s and sf apply the factor to layout sizes.
 */
package com.rennotec.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

public final class UiScale {
    public static final float MENU_SCALE_SMALL = 1.0f;
    public static final float MENU_SCALE_MEDIUM = 2.0f;
    public static final float MENU_SCALE_LARGE = 3.0f;

    private static final float REFERENCE_SCREEN_HEIGHT = 1440.0f;
    private static final float HIGH_RES_LARGE_REFERENCE = 4.0f;
    private static final float LOW_RES_SMALL_REFERENCE = 0.75f;
    private static final float MID_RES_MEDIUM_REFERENCE = 2.5f;
    private static final int LOW_RES_SCREEN_HEIGHT = 900;
    private static final int MID_RES_SCREEN_HEIGHT = 1300;

    private UiScale() {}

    public static float menuScaleFactor(Minecraft mc, ModConfig cfg) {
        if (cfg == null) {
            return 1.0f;
        }
        if (mc == null || mc.getWindow() == null) {
            return 1.0f;
        }
        double actual = mc.getWindow().getGuiScale();
        if (!(actual > 0.0)) {
            return 1.0f;
        }

        // Example: a target of 3 with GUI scale 2 gives 1.5, which passes the 0.25–5 clamp;
        // snapping keeps it because 1.5 × 2 = 3 exactly.
        float factor = (float) (menuTargetGuiScale(mc, cfg) / actual);
        float clamped = Mth.clamp(factor, 0.25f, 5.0f);
        return snapMenuScaleFactor(mc, clamped, clamped);
    }

    public static float menuTargetGuiScale(Minecraft mc, ModConfig cfg) {
        if (cfg == null || mc == null || mc.getWindow() == null) {
            return MENU_SCALE_MEDIUM;
        }
        int screenHeight = mc.getWindow().getScreenHeight();
        return menuTargetGuiScaleForScreenHeight(screenHeight, cfg.waypointMenuGuiScale);
    }

    public static float menuTargetGuiScaleForScreenHeight(int screenHeight, float configuredScale) {
        float referenceScale = adaptiveMenuReferenceScale(screenHeight, configuredScale);
        // Example: a 1080-pixel-high screen gives a ratio of 0.75; a height of zero or less means
        // no window and uses 1.
        float heightRatio = screenHeight > 0 ? (float) screenHeight / REFERENCE_SCREEN_HEIGHT : 1.0f;
        float scaled = referenceScale * heightRatio;
        // Traces: Medium at 1440 gives reference 2, scaled 2, target 2. Small at 720 gives
        // reference 0.75 and scaled 0.375, which rounds to 0 and clamps to 1.
        float targetScale = Math.round(scaled);
        if (referenceScale == MENU_SCALE_MEDIUM) {
            targetScale = Math.max(MENU_SCALE_MEDIUM, targetScale);
        } else if (referenceScale == MID_RES_MEDIUM_REFERENCE) {
            // The mid-resolution case keeps the unrounded value. Medium at 1080 gives max(2.5,
            // 1.875) = 2.5, a fractional target.
            targetScale = Math.max(MID_RES_MEDIUM_REFERENCE, scaled);
        } else if (referenceScale == MENU_SCALE_LARGE) {
            float largeScaled = HIGH_RES_LARGE_REFERENCE * heightRatio;
            // Large ignores the rounded value and rounds 4.0 × ratio up. The small epsilon stops
            // float error just above a whole number from adding a step. At 1080 this gives 3; at
            // 2160 it gives 6, which the clamp cuts to 5.
            targetScale = Math.max(MENU_SCALE_LARGE, (int) Math.ceil(largeScaled - 0.0001f));
        }
        return Mth.clamp(targetScale, 1.0f, 5.0f);
    }

    public static float normalizeMenuReferenceScale(float value) {
        if (!Float.isFinite(value)) {
            return MENU_SCALE_MEDIUM;
        }
        // Bands: 1.5 or below is Small, below 2.75 is Medium, anything higher is Large, and NaN or
        // infinite values become Medium.
        if (value <= 1.5f) {
            return MENU_SCALE_SMALL;
        }
        if (value < 2.25f) {
            return MENU_SCALE_MEDIUM;
        }
        if (value < 2.75f) {
            return MENU_SCALE_MEDIUM;
        }
        return MENU_SCALE_LARGE;
    }

    public static float adaptiveMenuReferenceScale(int screenHeight, float configuredScale) {
        float normalized = normalizeMenuReferenceScale(configuredScale);
        // Small on screens up to 900 pixels high uses 0.75. Medium on screens below 1300 pixels
        // uses 2.5. A height of zero or less skips both adjustments.
        if (normalized == MENU_SCALE_SMALL && screenHeight > 0 && screenHeight <= LOW_RES_SCREEN_HEIGHT) {
            return LOW_RES_SMALL_REFERENCE;
        }
        if (normalized == MENU_SCALE_MEDIUM && screenHeight > 0 && screenHeight < MID_RES_SCREEN_HEIGHT) {
            return MID_RES_MEDIUM_REFERENCE;
        }
        return normalized;
    }

    public static boolean usesLargeMenuLayout(Minecraft mc, ModConfig cfg) {
        if (cfg == null) {
            return false;
        }
        int screenHeight = mc != null && mc.getWindow() != null ? mc.getWindow().getScreenHeight() : 0;
        // True for Large, and for Medium on screens below 1300 pixels, where the reference becomes
        // 2.5.
        return adaptiveMenuReferenceScale(screenHeight, cfg.waypointMenuGuiScale) >= MID_RES_MEDIUM_REFERENCE;
    }

    public static String menuReferenceScaleLabel(Float value) {
        float normalized = normalizeMenuReferenceScale(value != null ? value : MENU_SCALE_MEDIUM);
        if (normalized == MENU_SCALE_SMALL) return "Small";
        if (normalized == MENU_SCALE_LARGE) return "Large";
        return "Medium";
    }

    public static float snapMenuScaleFactor(Minecraft mc, float scale, float maxScale) {
        if (mc == null || mc.getWindow() == null) {
            return scale;
        }
        double actual = mc.getWindow().getGuiScale();
        if (!(actual > 0.0)) {
            return scale;
        }

        float allowedMax = Math.max(0.25f, maxScale);
        // Example: scale 1.3 with GUI scale 3 gives nearest round(3.9) = 4 and max floor(3.901) =
        // 3, so the effective scale is 3 and the result is 1.0.
        int nearestEffectiveScale = Math.max(1, Math.round(scale * (float) actual));
        int maxEffectiveScale = Math.max(1, (int) Math.floor(allowedMax * (float) actual + 0.001f));
        int effectiveScale = Math.min(nearestEffectiveScale, maxEffectiveScale);
        return Mth.clamp((float) (effectiveScale / actual), 0.25f, allowedMax);
    }

    /**
     * Rounds base × factor and never returns less than min. Example: s(10, 0.04) rounds 0.4 to 0
     * and returns 1.
     */
    public static int s(int base, float factor, int min) {
        return Math.max(min, Math.round(base * factor));
    }

    public static int s(int base, float factor) {
        return s(base, factor, 1);
    }

    public static float sf(float base, float factor) {
        return base * factor;
    }
}
