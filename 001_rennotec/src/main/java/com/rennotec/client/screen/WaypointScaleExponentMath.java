/*
 * Converts between a 0..1 slider position and a scale exponent on a logarithmic scale from 0.01 to
 * 0.6, so equal slider moves multiply the exponent by equal factors. It also formats exponents for
 * labels.
 */
package com.rennotec.client.screen;

import java.util.Locale;

import net.minecraft.util.Mth;

final class WaypointScaleExponentMath {
    static final double UI_MIN = 0.01D;
    static final double UI_MAX = 0.6D;

    private static final double LN_MIN = Math.log(UI_MIN);
    private static final double LN_RANGE = Math.log(UI_MAX) - LN_MIN;

    private WaypointScaleExponentMath() {
    }

    static double sliderToExponent(double p01) {
        double p = Mth.clamp(p01, 0.0D, 1.0D);
        // Example: position 0.5 gives 0.01 times the square root of 60, about 0.077.
        return Math.exp(LN_MIN + p * LN_RANGE);
    }

    static double exponentToSlider(double exponent) {
        double exp = Mth.clamp(exponent, UI_MIN, UI_MAX);
        return Mth.clamp((Math.log(exp) - LN_MIN) / LN_RANGE, 0.0D, 1.0D);
    }

    static double clampExponent(double exponent) {
        return Mth.clamp(exponent, UI_MIN, UI_MAX);
    }

    static String formatForUi(double exponent) {
        if (!Double.isFinite(exponent)) return "?";

        // Two decimals, then trailing zeros and a trailing dot are cut; e.g. 0.10 gives 0.1 and
        // 0.00 gives 0, and at least one character is kept.
        String raw = String.format(Locale.ROOT, "%.2f", exponent);
        int i = raw.length();
        while (i > 0 && raw.charAt(i - 1) == '0') i--;
        if (i > 0 && raw.charAt(i - 1) == '.') i--;
        return raw.substring(0, Math.max(1, i));
    }
}
