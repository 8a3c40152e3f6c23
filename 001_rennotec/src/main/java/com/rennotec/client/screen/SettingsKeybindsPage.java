/*
 * Builds the keybinds settings page as a vertical stack of rows starting at startY. Each row
 * helper returns the Y for the next row. One create-waypoint row is added per user preset, after
 * syncing preset keybindings so a mapping exists for each one. Fixed sections for menus, waypoint
 * hiding and extras follow. The hiding section includes a custom row that embeds a cycle editor
 * widget.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

final class SettingsKeybindsPage {
    private static final int PRESET_NAME_COLOR = 0x78C7FF;

    private SettingsKeybindsPage() {
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        ModConfig cfg = WaypointsClient.getConfig();
        // Without a config, the page stays empty.
        if (cfg == null) {
            return;
        }

        // Synced before the loop so getPresetCreateWaypointKey can find mappings for the current
        // presets.
        WaypointsClient.syncPresetCreateKeybindings();
        int y = startY;
        y = SettingsContentRows.addHeader(screen, y, "Create Waypoint");
        for (LabelPreset preset : LabelPresetStore.myPresets()) {
            // Presets that are null or have no id get no row.
            if (preset == null || preset.id == null) continue;
            String name = LabelPresetStore.displayName(preset);
            KeyMapping mapping = WaypointsClient.getPresetCreateWaypointKey(preset.id);
            // Plain label and description strings are passed alongside styled components, which
            // colour the preset name with PRESET_NAME_COLOR.
            String label = name + " Waypoint";
            String description = "Creates a waypoint using the " + name + " preset.";
            Component nameComponent = Component.literal(name)
                    .withStyle(style -> style.withColor(PRESET_NAME_COLOR));
            Component labelComponent = Component.empty()
                    .append(nameComponent)
                    .append(Component.literal(" Waypoint"));
            Component descriptionComponent = Component.literal("Creates a waypoint using the ")
                    .append(nameComponent.copy())
                    .append(Component.literal(" preset."));
            y = SettingsContentRows.addStyledKeybindRow(screen, y, btnH, rowGap, label, description, labelComponent,
                    descriptionComponent, mapping);
        }

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Menus & Utility");
        y = SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Open waypoint menu",
                "Opens the waypoint list/menu.", WaypointsClient.getOpenWaypointMenuKey());
        y = SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Open settings",
                "Opens rennoTec settings.", WaypointsClient.getOpenWaypointSettingsKey());
        y = SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Clear unlocked",
                "Prompts to clear unlocked waypoints.", WaypointsClient.getClearUnlockedKey());

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Hide Waypoints");
        y = SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Keybind",
                "Cycles through waypoint visibility modes.", WaypointsClient.getHideWaypointsKey());
        y = addCycleOptionsRow(screen, y, btnH, rowGap, cfg);

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeaderLink(screen, y, "Extras", SettingsScreen.Page.HOPLITE_EXTRAS);
        y = SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Toggle Sneak",
                "Toggles sneak on or off.", WaypointsClient.getToggleSneakKey(),
                () -> ScreenPopupHost.open(screen, new ToggleSneakConfigScreen(screen)));
        // The last row's return value is unused because nothing follows it.
        SettingsContentRows.addKeybindRow(screen, y, btnH, rowGap, "Sign GUI popup",
                "Toggles the Sign GUI popup feature on or off.", WaypointsClient.getSignGuiPopupToggleKey());
    }

    /**
     * Adds a text row with a HideWaypointCycleEditor below it and returns the Y after the editor.
     * It returns y unchanged when the row does not match the search.
     */
    private static int addCycleOptionsRow(SettingsScreen screen, int y, int rowH, int rowGap, ModConfig cfg) {
        String label = "Cycle Options";
        String description = "Press the keybind to cycle through these options from left to right.";
        if (!screen.matchesSearchRow(label, description)) {
            return y;
        }

        y = screen.flushSearchHeaders(y);
        // Search filter mode uses wider padding. For example, a panelWidth of 300 gives an innerW
        // of 272 with pad 14, or 220 with pad 40. max(1) keeps innerW positive on a very narrow
        // panel.
        int pad = screen.searchFilterMode ? 40 : 14;
        int innerX = screen.panelLeft() + pad;
        int innerW = Math.max(1, screen.panelWidth() - pad * 2);
        // Row text is allowed only around this addRowText call and is switched off immediately
        // after.
        screen.searchRowTextAllowed = true;
        int extra = SettingsContentRows.addRowText(screen, y, label, description, innerX, innerW, rowH);
        screen.searchRowTextAllowed = false;

        // The editor starts 4 px below the row, which includes any extra text height returned by
        // addRowText. The editor is fixed at 58 px high.
        int editorY = y + rowH + extra + 4;
        HideWaypointCycleEditor cycleEditor = new HideWaypointCycleEditor(innerX, editorY, innerW, 58, cfg);
        screen.addSettingsWidget(cycleEditor);
        // In search mode the jump target spans from the row top to the editor's bottom. Otherwise
        // a matching jump highlight gets the same area padded by 6 px on each side and 3 px above
        // and below.
        if (screen.searchFilterMode) {
            String meta = screen.currentSearchMetaLine();
            screen.addSearchJumpTarget(meta, label, innerX, y, innerW, cycleEditor.getY() + cycleEditor.getHeight() - y);
        } else if (screen.matchesJumpHighlight(label)) {
            screen.setJumpHighlightBounds(innerX - 6, y - 3, innerW + 12, cycleEditor.getY() + cycleEditor.getHeight() - y + 6);
        }
        // The next row starts after the editor plus rowGap and any extra gap for search results.
        return cycleEditor.getY() + cycleEditor.getHeight() + rowGap + screen.searchResultExtraGap();
    }
}
