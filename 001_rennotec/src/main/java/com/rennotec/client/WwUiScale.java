/*
 * Turns the configured waypointMenuGuiScale into a factor relative to the value from
 * mc.method_22683().method_4495(), and scales sizes by that factor.
 */
package com.rennotec.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
public final class WwUiScale {
    private WwUiScale() {}

    /**
     * Returns 1 when the option is off or an input is missing. Otherwise the rounded setting over
     * the current value gives the factor: 2 over 4 gives 0.5, before the final
     * class_3532.method_15363 call with bounds 0.25 and 5.
     */
    public static float menuScaleFactor(class_310 mc, WwConfig cfg) {
        if (cfg == null || !cfg.ignoreMinecraftGuiScale) return 1.0f;
        if (mc == null || mc.method_22683() == null) return 1.0f;

        double actual = mc.method_22683().method_4495();
        // The negated test also rejects NaN, not only zero and negatives.
        if (!(actual > 0.0)) return 1.0f;

        float desired = (float) Math.round(cfg.waypointMenuGuiScale);
        if (!(desired >= 1.0f) || !(desired <= 5.0f)) {
            desired = class_3532.method_15363(desired, 1.0f, 5.0f);
        }

        float factor = (float) (desired / actual);
        return class_3532.method_15363(factor, 0.25f, 5.0f);
    }

    /**
     * Never returns less than min; for example 10 at factor 0.25 gives 2.5, which rounds to 3.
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
