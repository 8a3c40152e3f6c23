package com.rennotec.forge;

import com.rennotec.client.screen.SettingsScreen;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Gives Forge's mod list a config button that opens the settings screen over the list.
 */
final class WaypointsForgeConfigScreen {
    private static boolean registered;

    private WaypointsForgeConfigScreen() {
    }

    /**
     * The flag keeps a repeated call from registering the factory twice.
     */
    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new SettingsScreen(parent)));
    }
}
