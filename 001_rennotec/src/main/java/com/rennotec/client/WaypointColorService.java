package com.rennotec.client;

import java.util.Random;

import net.minecraft.util.Mth;

/**
 * Picks the colour of a new waypoint from the random colours mode. Picks avoid streaks: a hue
 * keeps its distance from the last two hues, and a grey from the last grey.
 */
public final class WaypointColorService {
    private static final Random RANDOM_COLOR_RNG = new Random();

    /**
     * The minimum hue gap in degrees from the previous pick. Jitter is added on top, so a bumped
     * hue can land 20–36° away.
     */
    private static final float RANDOM_HUE_MIN_DELTA = 28.0f;
    private static final float RANDOM_HUE_MIN_DELTA_2 = 16.0f;
    private static final float RANDOM_HUE_JITTER = 8.0f;
    /**
     * The grey brightness range for clumps in OFF mode. It stays away from pure black and pure
     * white.
     */
    private static final float RANDOM_GREY_V_MIN = 0.15f; // 15%
    private static final float RANDOM_GREY_V_MAX = 0.80f; // 80%
    private static final float RANDOM_GREY_MIN_V_DELTA = 0.12f;
    private static final float RANDOM_GREY_JITTER = 0.04f;

    private static final float RANDOM_CLUMP_V_MIN_CLUMPS_ONLY = 0.55f;
    private static final float RANDOM_CLUMP_V_MAX_CLUMPS_ONLY = 0.92f;

    /**
     * NaN means no color has been picked yet, so the first pick skips the streak checks. Singles
     * and clumps share this history.
     */
    private static float lastHue = Float.NaN;
    private static float lastHue2 = Float.NaN;
    private static float lastGreyV = Float.NaN;

    private WaypointColorService() {
    }

    /**
     * Chooses a new waypoint color based on the user's current random colors mode.
     */
    public static int pickNewWaypointColor(ModConfig cfg, Waypoint.Type type) {
        // A missing config or mode behaves as ON.
        ModConfig.RandomColorsMode mode = (cfg == null || cfg.randomColorsMode == null) ? ModConfig.RandomColorsMode.ON : cfg.randomColorsMode;

        boolean isClump = (type == Waypoint.Type.CLUMP);

        if (mode == ModConfig.RandomColorsMode.OFF) {
            if (!isClump) {
                return userDefaultSingleColor(cfg);
            }
            // In OFF mode new clumps get a random grey.
            return pickOffModeClumpGrey();
        }

        // CLUMPS_ONLY: new singles use user default; new clumps use the CLUMPS_ONLY clump palette.
        if (mode == ModConfig.RandomColorsMode.CLUMPS_ONLY && !isClump) {
            return userDefaultSingleColor(cfg);
        }

        if (mode == ModConfig.RandomColorsMode.CLUMPS_ONLY && isClump) {
            return pickClumpsOnlyClumpColor();
        }

        // ON
        return pickOnModeColor(isClump);
    }

    /**
     * A negative stored color counts as unset and falls back to white. Any alpha byte is masked
     * off.
     */
    private static int userDefaultSingleColor(ModConfig cfg) {
        if (cfg == null) return 0xFFFFFF;
        int rgb = cfg.labelStylistPreviewColorRgb;
        if (rgb < 0) return 0xFFFFFF;
        return rgb & 0xFFFFFF;
    }

    private static int pickOffModeClumpGrey() {
        float v = pickGreyVUnbiased();
        return Mth.hsvToRgb(0.0f, 0.0f, v) & 0xFFFFFF;
    }

    /**
     * Worked example: last V 0.78 and candidate 0.80 differ by only 0.02. Pushing up gives 0.90 ±
     * 0.04, which clamps to 0.80 and is still too close, so the flip gives 0.78 − 0.12 = 0.66.
     */
    private static float pickGreyVUnbiased() {
        // Anti-streak: keep brightness deltas meaningful.
        float candidate = randomBetween(RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);
        if (!Float.isNaN(lastGreyV) && Math.abs(candidate - lastGreyV) < RANDOM_GREY_MIN_V_DELTA) {
            float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
            candidate = lastGreyV + dir * RANDOM_GREY_MIN_V_DELTA + randomBetween(-RANDOM_GREY_JITTER, RANDOM_GREY_JITTER);
            candidate = Mth.clamp(candidate, RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);

            // If clamping killed the delta, flip the other way.
            if (Math.abs(candidate - lastGreyV) < RANDOM_GREY_MIN_V_DELTA) {
                candidate = Mth.clamp(lastGreyV - dir * RANDOM_GREY_MIN_V_DELTA, RANDOM_GREY_V_MIN, RANDOM_GREY_V_MAX);
            }
        }
        lastGreyV = candidate;
        return candidate;
    }

    private static int pickOnModeColor(boolean clump) {
        float hue = pickHueUnbiased();
        float saturation = clump ? randomBetween(0.80f, 1.00f) : randomBetween(0.45f, 0.65f);
        float value = clump ? randomBetween(0.80f, 0.95f) : randomBetween(0.90f, 1.00f);
        // Mth.hsvToRgb takes hue in 0..1, so degrees are divided by 360. The mask keeps RGB only.
        return Mth.hsvToRgb(hue / 360.0f, saturation, value) & 0xFFFFFF;
    }

    private static int pickClumpsOnlyClumpColor() {
        float hue = pickHueUnbiased();
        float saturation = randomBetween(0.80f, 1.00f);
        float value = randomBetween(RANDOM_CLUMP_V_MIN_CLUMPS_ONLY, RANDOM_CLUMP_V_MAX_CLUMPS_ONLY);
        return Mth.hsvToRgb(hue / 360.0f, saturation, value) & 0xFFFFFF;
    }

    /**
     * Worked example: last hue 350 and candidate 5 give a distance of min(345, 15) = 15, which is
     * below 28. The hue is bumped to 350 ± 28 with ±8 jitter, e.g. 350 + 28 + 3 = 381, which
     * normalizes to 21.
     */
    private static float pickHueUnbiased() {
        // Anti-streak hue: enforce minimum angular distance from 1–2 previous hues.
        float candidate = RANDOM_COLOR_RNG.nextFloat() * 360.0f;

        if (!Float.isNaN(lastHue)) {
            float d = angularDistanceDeg(candidate, lastHue);
            if (d < RANDOM_HUE_MIN_DELTA) {
                float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
                float bumped = lastHue + dir * RANDOM_HUE_MIN_DELTA + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                candidate = normalizeHueDeg(bumped);
            }

            if (!Float.isNaN(lastHue2)) {
                // The second-to-last hue only needs 16° of separation. The candidate is pushed out
                // by the shortfall (16 - d2) plus jitter, e.g. d2 = 10 moves it about 6°.
                float d2 = angularDistanceDeg(candidate, lastHue2);
                if (d2 < RANDOM_HUE_MIN_DELTA_2) {
                    float dir2 = normalizeHueDeg(candidate - lastHue2) < 180.0f ? 1.0f : -1.0f;
                    float bumped2 = candidate + dir2 * (RANDOM_HUE_MIN_DELTA_2 - d2) + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                    candidate = normalizeHueDeg(bumped2);
                }
            }

            // Final guard vs last hue.
            if (angularDistanceDeg(candidate, lastHue) < RANDOM_HUE_MIN_DELTA) {
                // The second push can bring the hue back within 28° of the last hue, so that rule
                // is checked again. The rule on the last hue wins.
                float dir = RANDOM_COLOR_RNG.nextBoolean() ? 1.0f : -1.0f;
                float bumped = lastHue + dir * RANDOM_HUE_MIN_DELTA + randomBetween(-RANDOM_HUE_JITTER, RANDOM_HUE_JITTER);
                candidate = normalizeHueDeg(bumped);
            }
        }

        // Shift the history even when no bump happened, so both checks always compare against the
        // two most recent hues.
        lastHue2 = lastHue;
        lastHue = candidate;
        return candidate;
    }

    /**
     * Shortest way around the hue circle, e.g. 10° and 350° are 20° apart, not 340°.
     */
    private static float angularDistanceDeg(float a, float b) {
        float delta = Math.abs(a - b);
        return Math.min(delta, 360.0f - delta);
    }

    /**
     * Java's % keeps the sign of the dividend, so −20 stays −20 and needs +360 to become 340.
     */
    private static float normalizeHueDeg(float hue) {
        hue %= 360.0f;
        if (hue < 0.0f) {
            hue += 360.0f;
        }
        return hue;
    }

    /**
     * An empty or reversed range returns min instead of a negative span.
     */
    private static float randomBetween(float min, float max) {
        if (max <= min) return min;
        return min + RANDOM_COLOR_RNG.nextFloat() * (max - min);
    }
}
