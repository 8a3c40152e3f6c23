/*
 * Holds one laid-out tab strip entry: the tab's label, target page and sub-tab, plus its x, y,
 * width and height. All fields are final, so a new position needs a new row.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SettingsTabStripRow {
    final String label;
    final SettingsScreen.Page target;
    final int subTab;
    final int x;
    final int y;
    final int w;
    final int h;

    SettingsTabStripRow(String label, SettingsScreen.Page target, int subTab, int x, int y, int w, int h) {
        this.label = label;
        this.target = target;
        this.subTab = subTab;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
