/*
 * Turns a user scale and camera distance into a label scale factor clamped to 0.01..200. The
 * factor comes from two logistic steps in log10 of distance, so labels keep between about 33% and
 * 103% of their size across the range of distances.
 */
package com.rennotec.render;

import com.rennotec.client.label.preset.LabelPresetStore;

import net.minecraft.util.Mth;

final class LabelScaleMath {
    private static final float DEFAULT_COMP_TOTAL_PX = 32f;

    private LabelScaleMath() {
    }

    static float computeFinalScaleDefault(float userScale, double camDistance, LabelPresetStore.CurveParams curveParams) {
        return computeFinalScale(userScale, camDistance, DEFAULT_COMP_TOTAL_PX, curveParams);
    }

    static float computeFinalScale(float userScale, double camDistance, float compTotalPx, LabelPresetStore.CurveParams curveParams) {
        double d = Math.max(0.01d, camDistance);

        float u = universalScaleMul(d);
        float scale = u * userScale;

        return Mth.clamp(scale, 0.01f, 200.0f);
    }

    private static float universalScaleMul(double distance) {
        double d = Math.max(0.01d, distance);
        double x = Math.log10(d);

        // The first step falls near 10^1.4, about 25 blocks, and the second near 10^4; at distance
        // 10, x=1, s1=0.754 and s2 is about 0.999, giving 33+32.4+27.0 = 92.4%, a multiplier of
        // 0.924.
        double s1 = 1.0d / (1.0d + Math.exp(2.8d * (x - 1.4d)));
        double s2 = 1.0d / (1.0d + Math.exp(2.5d * (x - 4.0d)));

        double pct = 33.0d + (43.0d * s1) + (27.0d * s2);
        return (float) (pct / 100.0d);
    }
}
