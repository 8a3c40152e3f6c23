/*
 * Holds one settings tab's label, the page it opens and its sub-tab index; the two-argument
 * constructor sets the sub-tab to 0. All fields are final, so a definition does not change once
 * built.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SettingsTabDef {
    private final String label;
    private final SettingsScreen.Page target;
    private final int subTab;

    SettingsTabDef(String label, SettingsScreen.Page target) {
        this(label, target, 0);
    }

    SettingsTabDef(String label, SettingsScreen.Page target, int subTab) {
        this.label = label;
        this.target = target;
        this.subTab = subTab;
    }

    String label() { return label; }
    SettingsScreen.Page target() { return target; }
    int subTab() { return subTab; }
}
