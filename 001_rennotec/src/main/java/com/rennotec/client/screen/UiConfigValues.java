/*
 * Clamps percentage settings into 0–100, reading the menu background darkness from the config, or
 * from the caller's fallback when the config is null.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;

import net.minecraft.util.Mth;

public final class UiConfigValues {
    private UiConfigValues() {
    }

    public static int percent(int value) {
        return Mth.clamp(value, 0, 100);
    }

    public static int menuBackgroundDarknessPercent(ModConfig config, int fallback) {
        return config != null ? percent(config.menuBackgroundDarknessPercent) : percent(fallback);
    }
}
