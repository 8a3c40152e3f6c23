package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;

import java.util.function.BooleanSupplier;

/**
 * Default values for settings rows, read from a config that was never loaded or changed.
 */
final class SettingsDefaults {
    /** A fresh config: every field holds its default. Read only. */
    static final ModConfig CONFIG = new ModConfig();

    private SettingsDefaults() {
    }

    /** A toggle getter that also knows the setting's default. */
    static BooleanSupplier toggle(BooleanSupplier getter, boolean defaultValue) {
        return new Toggle(getter, getter, defaultValue);
    }

    /**
     * For a row that shows an effective value (shown) but stores another (stored), such as a
     * setting a server can force off; the default is that of the stored value.
     */
    static BooleanSupplier toggle(BooleanSupplier shown, BooleanSupplier stored, boolean defaultValue) {
        return new Toggle(shown, stored, defaultValue);
    }

    record Toggle(BooleanSupplier shown, BooleanSupplier stored, boolean defaultValue) implements BooleanSupplier {
        @Override
        public boolean getAsBoolean() {
            return shown != null && shown.getAsBoolean();
        }
    }
}
