/*
 * Immutable search index entry. The compact constructor turns a null action into JUMP and null
 * keywords into an empty string. The five-argument constructor therefore yields a plain jump entry
 * with no keywords.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record SettingsSearchEntry(
    SettingsScreen.Page page,
    String section,
    String label,
    String description,
    int ordinal,
    SettingsSearchAction action,
    String keywords
) {
    SettingsSearchEntry(SettingsScreen.Page page, String section, String label, String description, int ordinal) {
        this(page, section, label, description, ordinal, SettingsSearchAction.JUMP, "");
    }

    SettingsSearchEntry {
        action = action != null ? action : SettingsSearchAction.JUMP;
        keywords = keywords != null ? keywords : "";
    }
}
