/*
 * Holds one sidebar item before layout, either a built-in page or an extension entry, together
 * with its nesting depth.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Flattened representation used while rendering the grouped sidebar. */
@Environment(EnvType.CLIENT)
final class SettingsSidebarEntry {
    /**
     * Each constructor sets exactly one of page and extension and leaves the other null.
     */
    final SettingsScreen.Page page;
    final SettingsExtensions.Entry extension;
    final int indentLevel;

    SettingsSidebarEntry(SettingsScreen.Page page, int indentLevel) {
        this.page = page;
        this.extension = null;
        this.indentLevel = indentLevel;
    }

    SettingsSidebarEntry(SettingsExtensions.Entry extension, int indentLevel) {
        this.page = null;
        this.extension = extension;
        this.indentLevel = indentLevel;
    }
}
