/*
 * Builds the Toggle Sneak section of the settings screen. It adds a header, two keybind rows, then
 * the advanced rows: three toggles and an indicator dropdown. In search indexing or filtering mode
 * the advanced rows follow the keybinds directly. Otherwise a collapsible disclosure header comes
 * first, and the disclosure captures the widgets added after the child index recorded before them.
 * isAdvancedResult lets search code recognise the four advanced labels, and every row writes to
 * ModConfig and saves at once.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.ToggleSneakService;
import com.rennotec.protocol.WaypointsFeature;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Options;

final class SettingsToggleSneakSection {
    private SettingsToggleSneakSection() {}

    static void build(SettingsScreen screen, ModConfig cfg, int y, int rowH, int gap) {
        y = SettingsContentRows.addHeader(screen, y, "Toggle Sneak");
        Options options = screen.minecraftClient().options;
        y = SettingsContentRows.addKeybindRow(screen, y, rowH, gap, "Hold Sneak Keybind",
                "Changes the key you hold to sneak. Press Esc while rebinding to clear it.",
                options.keyShift);
        y = SettingsContentRows.addKeybindRow(screen, y, rowH, gap, "Toggle Sneak Keybind",
                "Changes the key used to toggle sneak on or off. Press Esc while rebinding to clear it.",
                WaypointsClient.getToggleSneakKey());
        // Looks up the button registered for the toggle key; if none is found, that row gets no
        // activity binding.
        UiButton keybind = screen.keybindButtons.get(WaypointsClient.getToggleSneakKey());
        if (keybind != null) {
            // The toggle key is usable only while extra features are enabled and the server policy
            // allows the mod; the hold-sneak row has no such gate.
            SettingsContentRows.bindContentWidgetActive(screen, keybind,
                    () -> ExtraFeatures.enabled(cfg) && ServerFeaturePolicy.allowsMod());
        }
        // While searching, no disclosure header is added, so the advanced rows sit straight after
        // the keybind rows.
        if (screen.searchIndexingMode || screen.searchFilterMode) {
            buildAdvanced(screen, cfg, y, rowH, gap);
            return;
        }

        SettingsToggleSneakDisclosure disclosure = screen.toggleSneakDisclosure;
        // The header starts 4 px above the current row position and is 16 px tall, so with y = 100
        // it spans 96 to 112.
        int headerY = y - 4;
        int headerH = 16;
        screen.addSettingsWidget(new SettingsAdvancedDisclosure(
                screen.panelLeft() + 9,
                headerY,
                screen.panelRight() - screen.panelLeft() - 18,
                headerH,
                disclosure
        ));
        // Adds a text entry with empty label and description over the header area, starting 4 px
        // below its top and 12 px tall.
        screen.rowTexts.add(new RowText(
                headerY + 4,
                "",
                "",
                null,
                headerH - 4,
                screen.panelLeft() + 9,
                screen.panelWidth() - 18,
                0xFF8FA0B3,
                0xFF8FA0B3,
                null
        ));

        // closedBottom is where the section ends when collapsed, and the advanced rows start one
        // gap below it.
        int closedBottom = headerY + headerH;
        // The child count must be read before buildAdvanced adds widgets, so capture can treat
        // every child from this index on as advanced content.
        int firstWidget = screen.children().size();
        y = closedBottom + gap;
        buildAdvanced(screen, cfg, y, rowH, gap);
        disclosure.capture(screen, closedBottom, firstWidget);
    }

    /**
     * Matches only the exact section name and one of the four labels used in buildAdvanced; a null
     * label never matches, so the labels here must stay in step with those rows.
     */
    static boolean isAdvancedResult(String section, String label) {
        return "Toggle Sneak".equals(section) && label != null && java.util.List.of(
                "Stay Sneaked in Containers",
                "Better Sneak Interactions",
                "Sneak Keybind Overrides",
                "Toggle Sneak Indicator"
        ).contains(label);
    }

    private static void buildAdvanced(SettingsScreen screen, ModConfig cfg, int y, int rowH, int gap) {
        // A single restriction check on the sneak-modifications feature is shared by the three
        // toggle rows.
        BooleanSupplier allowed = new SettingsServerRestriction(WaypointsFeature.SNEAK_MODIFICATIONS, true);
        // Each toggle receives the effective state from ToggleSneakService, the raw config field
        // and the built-in default.
        y = SettingsContentRows.addToggleRow(screen, y, rowH, gap, "Stay Sneaked in Containers",
                "Keeps Toggle Sneak active while inventory and container screens are open.",
                SettingsDefaults.toggle(
                        () -> ToggleSneakService.staySneakedInContainersEnabled(cfg),
                        () -> cfg.toggleSneakStaySneakedInContainers,
                        SettingsDefaults.CONFIG.toggleSneakStaySneakedInContainers),
                value -> {
                    cfg.toggleSneakStaySneakedInContainers = value;
                    WaypointsClient.saveConfig();
                },
                allowed);

        y = SettingsContentRows.addToggleRow(screen, y, rowH, gap, "Better Sneak Interactions",
                "Lets container clicks work with items in hand and waterlogs slabs while toggle-sneaking.",
                SettingsDefaults.toggle(
                        () -> ToggleSneakService.betterInteractionsEnabled(cfg),
                        () -> cfg.toggleSneakBetterInteractions,
                        SettingsDefaults.CONFIG.toggleSneakBetterInteractions),
                value -> {
                    cfg.toggleSneakBetterInteractions = value;
                    WaypointsClient.saveConfig();
                },
                allowed);

        y = SettingsContentRows.addToggleRow(screen, y, rowH, gap, "Sneak Keybind Overrides",
                "While Toggle Sneak is enabled, tapping Sneak will cancel Toggle Sneak when you release it.",
                SettingsDefaults.toggle(
                        () -> ToggleSneakService.keybindOverridesEnabled(cfg),
                        () -> cfg.sneakKeybindOverrides,
                        SettingsDefaults.CONFIG.sneakKeybindOverrides),
                value -> {
                    cfg.sneakKeybindOverrides = value;
                    WaypointsClient.saveConfig();
                },
                allowed);

        // A null configured mode is shown as OFF.
        UiDropdown<ModConfig.ToggleSneakIndicatorMode> indicator = new UiDropdown<>(
                0, 0, 10, rowH,
                java.util.List.of(
                        ModConfig.ToggleSneakIndicatorMode.OFF,
                        ModConfig.ToggleSneakIndicatorMode.WHEN_CRAWLING,
                        ModConfig.ToggleSneakIndicatorMode.ALWAYS),
                cfg.toggleSneakIndicatorMode != null
                        ? cfg.toggleSneakIndicatorMode
                        : ModConfig.ToggleSneakIndicatorMode.OFF,
                SettingsToggleSneakSection::indicatorLabel,
                value -> {
                    // A null selection is stored as OFF, and the crawl indicator flag is kept in
                    // sync: true for WHEN_CRAWLING or ALWAYS, false for OFF.
                    cfg.toggleSneakIndicatorMode = value != null
                            ? value
                            : ModConfig.ToggleSneakIndicatorMode.OFF;
                    cfg.crawlToggleSneakIndicator =
                            cfg.toggleSneakIndicatorMode != ModConfig.ToggleSneakIndicatorMode.OFF;
                    WaypointsClient.saveConfig();
                }
        );
        indicator.withDefault(SettingsDefaults.CONFIG.toggleSneakIndicatorMode);
        y = SettingsContentRows.addSettingRow(screen, y, rowH, gap, "Toggle Sneak Indicator",
                "Show a persistent Toggle Sneak Enabled indicator above the hotbar.", indicator);
        // The dropdown uses the same gate as the toggle keybind rather than the
        // sneak-modifications restriction used by the toggles.
        SettingsContentRows.bindContentWidgetActive(screen, indicator,
                () -> ExtraFeatures.enabled(cfg) && ServerFeaturePolicy.allowsMod());
    }

    private static String indicatorLabel(ModConfig.ToggleSneakIndicatorMode mode) {
        // The switch covers exactly the three modes offered by the dropdown.
        return switch (mode) {
            case OFF -> "Off";
            case WHEN_CRAWLING -> "When Crawling";
            case ALWAYS -> "Always";
        };
    }
}
