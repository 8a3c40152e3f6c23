// Stand-in for Mod Menu's com.terraformersmc.modmenu.api.ModMenuApi: a mod's Mod Menu entry point.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return screen -> null;
    }
}
