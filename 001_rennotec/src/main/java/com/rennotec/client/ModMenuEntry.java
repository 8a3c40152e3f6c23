/*
 * Gives the Mod Menu API a config screen factory that constructs a SettingsScreen from the parent
 * screen it is passed.
 */
package com.rennotec.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.rennotec.client.screen.SettingsScreen;

/** Mod Menu integration. */
public class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::new;
    }
}
