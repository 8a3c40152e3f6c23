/*
 * Builds the Extras settings page from the shared client config: a header and a master toggle,
 * then, only while that toggle is on, rows for sign-editor suppression, the nick hider, hidden
 * potion effects and the toggle-sneak section. Each row's change handler writes one config field
 * and saves the config at once. Right after the master row is added, its description is swapped
 * for a styled component, with a red warning added while the features are off, and its toggle is
 * re-centred. Flipping the master refreshes the page, so the dependent rows appear or disappear.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ExtraFeatures;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.SneakKeybindMigration;
import com.rennotec.client.ToggleSneakService;
import com.rennotec.protocol.WaypointsFeature;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

final class SettingsExtrasPage {
    private static final String MASTER_DESCRIPTION =
            "Enable additional features unrelated to waypoints.";

    private SettingsExtrasPage() {
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = SettingsContentRows.addHeader(screen, startY, "Extras");
        ModConfig cfg = WaypointsClient.getConfig();
        // With no config loaded, the page shows only the Extras header.
        if (cfg == null) return;

        Component masterDescription = masterDescription(ExtraFeatures.enabled(cfg));
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap,
                "Enable extra features", masterDescription.getString(),
                SettingsDefaults.toggle(() -> ExtraFeatures.enabled(cfg), false),
                v -> {
                    if (!v) {
                        // Turning extras off first restores the hold-sneak key binding; if that
                        // throws, the message is shown in red and the handler returns before
                        // extrasEnabled changes, so nothing is saved.
                        try {
                            SneakKeybindMigration.restoreHoldIfNeeded(screen.minecraftClient(),
                                    WaypointsClient.getToggleSneakKey());
                        } catch (IllegalStateException e) {
                            screen.showStatus(Component.literal(e.getMessage()), ChatFormatting.RED);
                            return;
                        }
                    }
                    cfg.extrasEnabled = v;
                    // Toggle sneak is forced off whenever extras are switched off.
                    if (!v) ToggleSneakService.forceDisable(screen.minecraftClient());
                    WaypointsClient.saveConfig();
                    // Rebuilding the page makes the early return below take effect, adding or
                    // removing every row after the master.
                    screen.refreshPage();
                }, true);
        // Must run straight after the master row is added, because the restyling moves the last
        // UiToggle among the screen's children.
        styleMasterDescription(screen, masterDescription, btnH);
        if (!ExtraFeatures.enabled(cfg)) return;

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Extra features");
        y = SettingsContentRows.addToggleRowWithKeybindButton(screen, y, btnH, rowGap,
                "Disable Sign GUI popup",
                "When ON, placing signs will not open the sign editor. A server can turn this feature off.",
                SettingsDefaults.toggle(() -> ServerFeaturePolicy.suppressesSignEditor(cfg),
                        () -> !cfg.signGuiPopup, !SettingsDefaults.CONFIG.signGuiPopup),
                v -> {
                    // The row shows suppression while the config stores the popup flag, so ON
                    // stores false; the default is likewise the inverse of the default
                    // signGuiPopup.
                    cfg.signGuiPopup = !v;
                    WaypointsClient.saveConfig();
                },
                new SettingsServerRestriction(WaypointsFeature.SIGN_MODIFICATIONS, true),
                WaypointsClient.getSignGuiPopupToggleKey());

        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap,
                "Nick Hider",
                "Show your real Minecraft account name, skin and cape locally instead of a server nick. "
                        + "Other players still see the server's identity.",
                SettingsDefaults.toggle(() -> cfg.nickHider, SettingsDefaults.CONFIG.nickHider),
                v -> {
                    cfg.nickHider = v;
                    WaypointsClient.saveConfig();
                }, () -> ExtraFeatures.enabled(cfg));

        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap,
                "Show hidden potion effects (HUD)",
                "When ON, effects with hideParticles=true still show on the HUD.",
                SettingsDefaults.toggle(() -> cfg.showHiddenPotionEffectsOnHud,
                        SettingsDefaults.CONFIG.showHiddenPotionEffectsOnHud),
                v -> {
                    cfg.showHiddenPotionEffectsOnHud = v;
                    WaypointsClient.saveConfig();
                }, () -> ExtraFeatures.enabled(cfg));

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        SettingsToggleSneakSection.build(screen, cfg, y, btnH, rowGap);
    }

    private static Component masterDescription(boolean enabled) {
        Component description = Component.literal(MASTER_DESCRIPTION);
        // When disabled, a copy of the literal gets the warning on a new line, leaving the
        // original component unmodified.
        return enabled ? description : description.copy().append(Component.literal(
                "\nWarning: Some servers may ban you for using these features.")
                .withStyle(ChatFormatting.RED));
    }

    private static void styleMasterDescription(SettingsScreen screen, Component description,
                                               int rowH) {
        // Scanning backwards finds the most recently added row with the master label.
        for (int i = screen.rowTexts.size() - 1; i >= 0; i--) {
            RowText row = screen.rowTexts.get(i);
            if (!"Enable extra features".equals(row.label)) continue;
            // Every field is kept except the description, which becomes the styled component.
            screen.rowTexts.set(i, new RowText(row.y, row.label, row.description,
                    row.labelComponent, description, row.meta, row.boxHeight, row.x, row.w,
                    row.labelColor, row.descColor, row.action, row.enabledSupplier));
            // In search indexing or filtering modes, only the text is replaced and the toggle is
            // not moved.
            if (!screen.searchIndexingMode && !screen.searchFilterMode) {
                // Extra height is measured from the plain description text, not from the component
                // with the warning.
                int extra = SettingsRowTextRenderer.extraHeight(screen.screenFont(), row.meta,
                        MASTER_DESCRIPTION, row.w, rowH);
                int displayedHeight = rowH + extra;
                screen.children().stream()
                        .filter(UiToggle.class::isInstance)
                        .map(UiToggle.class::cast)
                        .reduce((first, second) -> second)
                        .ifPresent(toggle -> toggle.setY(row.y
                                + Math.max(0, (displayedHeight - toggle.getHeight()) / 2)));
            }
            // Only the first match found is restyled.
            return;
        }
    }
}
