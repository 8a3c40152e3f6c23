/*
 * Converts a 0–100 percent to a 0–255 alpha, rounded, so 50 gives 128. A negative percent returns
 * defaultAlpha.
 */
package com.rennotec.client;

import net.minecraft.util.Mth;

public final class PercentAlpha {
    private PercentAlpha() {}

    public static int toAlpha(int percent, int defaultAlpha) {
        if (percent < 0) return defaultAlpha;
        return (int) Math.round((Mth.clamp(percent, 0, 100) / 100.0) * 255.0);
    }
}
