/*
 * Builds the import and export page, choosing its sections from a sub-tab index. Tab 0 shows
 * waypoint import tools and save management, tab 1 shows settings export, import and reset, and
 * tab 2 shows cloud folder management. In search-indexing mode all three sections are built one
 * after another, whatever the tab. Buttons either open a popup through ScreenPopupHost, creating a
 * new screen with this screen as parent at click time, or call a method on the settings screen.
 */
package com.rennotec.client.screen;

import com.rennotec.importers.xaero.XaeroImportScreen;

import net.minecraft.network.chat.Component;

final class SettingsImportPage {
    private SettingsImportPage() {
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap,
                      boolean searchIndexingMode,
                      int importSubTab) {
        int y = startY;
        // A tab index outside 0 to 2 builds nothing unless indexing mode is on.
        boolean showWaypoints = searchIndexingMode || importSubTab == 0;
        boolean showSettings = searchIndexingMode || importSubTab == 1;

        // --- Cloud ---
        if (searchIndexingMode || importSubTab == 2) {
            y = SettingsContentRows.addHeader(screen, y, "Cloud");
            UiButton cloud = new UiButton(0, 0, 10, btnH, Component.literal("Manage"),
                    () -> ScreenPopupHost.open(screen, new CloudFoldersScreen(screen)));
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Shared folders", "Manage your shared folders across all worlds. Maximum 10 owned folders per account.", cloud);
            // putTip attaches extra tooltip lines to the given button.
            screen.putTip(cloud, "Stop sharing unused folders to free a slot.", "Existing local copies are kept.");
        }

        // --- Waypoints ---
        if (showWaypoints) {
            y = SettingsContentRows.addHeader(screen, y, "Waypoints");
            UiButton rennotecIo = new UiButton(0, 0, 10, btnH, Component.literal("Open"),
                    () -> ScreenPopupHost.open(screen, new ImportExportScreen(screen)));
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Import / Export rennoTec", "Import/export your rennoTec data to .wwaypoint files or clipboard.", rennotecIo);
            screen.putTip(rennotecIo, "Exports current world or all worlds.", "Imports from clipboard or file.");
            UiButton otherWorld = new UiButton(0, 0, 10, btnH, Component.literal("Open"),
                    () -> ScreenPopupHost.open(screen, new ImportFromWorldScreen(screen)));
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Import From Another World",
                    "Import from any recognized waypoint save, including previous LAN sessions and legacy saves.", otherWorld);
            UiButton xaeroImport = new UiButton(0, 0, 10, btnH, Component.literal("Open"),
                    () -> ScreenPopupHost.open(screen, new XaeroImportScreen(screen)));
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Import from Xaero's Minimap",
                    "Imports Xaero minimap waypoints (xaero/minimap or mods/XaeroWaypoints).", xaeroImport);
            screen.putTip(xaeroImport, "Read-only: does not modify Xaero files.");

            // --- Saves ---
            y = SettingsContentRows.addSectionSpacer(screen, y, 10);
            y = SettingsContentRows.addHeader(screen, y, "Saves");
            UiButton manageSaves = new UiButton(0, 0, 10, btnH, Component.literal("Manage"),
                    () -> ScreenPopupHost.open(screen, ImportFromWorldScreen.manageSaves(screen)));
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Manage Saves",
                    "Browse, import, rename labels, or delete waypoint saves for Singleplayer, Servers, and Realms.",
                    manageSaves);
        }

        if (showSettings) {
            // Both flags are true only in indexing mode, since tabs 0 and 1 exclude each other.
            // For example, with tab 1 and no indexing, the Settings header starts right at startY
            // with no spacer.
            if (showWaypoints) {
                y = SettingsContentRows.addSectionSpacer(screen, y, 10);
            }
            // --- Settings ---
            y = SettingsContentRows.addHeader(screen, y, "Settings");
            // These method references run on click, so the file handling happens in the settings
            // screen.
            UiButton exportSettings = new UiButton(0, 0, 10, btnH, Component.literal("Save"), screen::exportConfigToFile);
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Export settings", "Saves settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.", exportSettings);
            UiButton importSettings = new UiButton(0, 0, 10, btnH, Component.literal("Open"), screen::importConfigFromFile);
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Import settings", "Loads settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.", importSettings);

            // --- Reset ---
            y = SettingsContentRows.addSectionSpacer(screen, y, 6);
            y = SettingsContentRows.addHeader(screen, y, "Reset");
            UiButton resetAllBtn = new UiButton(0, 0, 10, btnH,
                    Component.literal("Reset All"), screen::confirmResetAllSettings);
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Reset All Settings", "Resets all rennoTec settings to defaults.", resetAllBtn);
            screen.putTip(resetAllBtn, "Resets all rennoTec settings to defaults.");
            // The factory reset button uses the danger style, unlike the plain Reset All button
            // above it.
            UiButton factoryResetBtn = new UiButton(0, 0, 10, btnH,
                    Component.literal("Factory Reset rennoTec"), screen::confirmFactoryResetAllData,
                    true, UiButton.Style.DANGER);
            y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Factory Reset rennoTec", "Deletes all rennoTec save data, settings, presets, templates, custom icons, and backups.", factoryResetBtn);
            screen.putTip(factoryResetBtn, "Requires holding the confirmation button for 10 seconds.", "Cannot be undone.");
        }
    }
}
