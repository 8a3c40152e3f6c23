/*
 * Search scopes offered by the results page dropdown, each tied to one sidebar page. ALL has no
 * page and matches every entry.
 */
package com.rennotec.client.screen;

import java.util.List;

enum SettingsSearchScope {
    ALL("All Settings", null),
    GENERAL("General", SettingsScreen.Page.GENERAL),
    WAYPOINT_PRESETS("Waypoint Presets", SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST),
    CONTROLS("Controls", SettingsScreen.Page.KEYBINDS),
    INTEGRATIONS("Integrations", SettingsScreen.Page.HOPLITE),
    DATA("Data", SettingsScreen.Page.IMPORT);

    /**
     * Cached once, so valuesList returns the same immutable list rather than a fresh array copy.
     */
    private static final List<SettingsSearchScope> VALUES = List.of(values());

    private final String label;
    private final SettingsScreen.Page sidebarPage;

    SettingsSearchScope(String label, SettingsScreen.Page sidebarPage) {
        this.label = label;
        this.sidebarPage = sidebarPage;
    }

    static List<SettingsSearchScope> valuesList() {
        return VALUES;
    }

    String label() {
        return label;
    }

    boolean includes(SettingsSearchEntry entry) {
        if (this == ALL) return true;
        SettingsScreen.Page entryPage = entry != null ? entry.page() : null;
        // An entry matches when its page's sidebar page equals this scope's page. Entries without
        // a page match only ALL.
        return entryPage != null && SettingsNavigationModel.sidebarOf(entryPage) == sidebarPage;
    }
}
