/*
 * A positioned sidebar row for a built-in page or an extension entry, with its bounds and indent.
 * The label and icon come from the extension when one is set, otherwise from
 * SettingsNavigationModel for the page.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
final class SettingsSidebarRow {
    final SettingsScreen.Page page;
    final SettingsExtensions.Entry extension;
    final int x;
    /**
     * The only position field that is not final, so it can change after construction while x, w
     * and h stay fixed.
     */
    int y;
    final int w;
    final int h;
    final int indentLevel;
    /** The Data sub-tab this row opens: sidebar rows always open sub-tab 0. */
    final int subTab = 0;

    SettingsSidebarRow(SettingsScreen.Page page, int x, int y, int w, int h, int indentLevel) {
        this.page = page;
        this.extension = null;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.indentLevel = indentLevel;
    }

    SettingsSidebarRow(SettingsExtensions.Entry extension, int x, int y, int w, int h, int indentLevel) {
        this.page = null;
        this.extension = extension;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.indentLevel = indentLevel;
    }

    String label() {
        return extension != null ? extension.label() : SettingsNavigationModel.sidebarLabelFor(page);
    }

    Identifier icon() {
        return extension != null ? extension.icon() : SettingsNavigationModel.sidebarIconFor(page);
    }
}
