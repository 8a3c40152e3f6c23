package com.rennotec.client.screen;

/**
 * Holds the reset confirmation texts, one describing what is restored and one describing what is
 * kept.
 */
final class SettingsResetDescription {
    static final String SETTINGS =
            "Restores all rennoTec preferences, creation and label defaults, and rennoTec keybinds to their defaults.";

    static final String PRESERVED =
            "Keeps waypoint saves, saved presets, templates, icons and backups. Minecraft settings are unchanged.";

    private SettingsResetDescription() {
    }
}
