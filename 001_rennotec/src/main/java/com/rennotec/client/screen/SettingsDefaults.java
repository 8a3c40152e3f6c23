package com.rennotec.client.screen;

import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModConfig;

import java.util.function.BooleanSupplier;

/**
 * Default values for settings rows, read from the config that a reset writes.
 */
final class SettingsDefaults {
    /** The default config, as a first start or a reset makes it. Read only. */
    static final ModConfig CONFIG = ConfigStorage.createDefaultConfig();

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
