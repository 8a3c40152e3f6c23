/*
 * Builds the Hoplite and Party rows, and through buildExtras a separate group of miscellaneous
 * toggles. Each toggle writes into the shared config and saves it. Most rows here take an
 * enabled-condition supplier, so they follow the master switch and, for the last two party rows,
 * the party management flag as well. Both builders return early without adding anything when no
 * config is loaded.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.protocol.WaypointsFeature;

import net.minecraft.network.chat.Component;

final class SettingsHoplitePage {
    private SettingsHoplitePage() {
    }

    static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = startY;
        ModConfig cfg = WaypointsClient.getConfig();
        // With no config, not even the header is added.
        if (cfg == null) return;

        y = SettingsContentRows.addHeader(screen, y, "Hoplite");
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Enable Hoplite features",
                "Master switch for all Hoplite integration features.", () -> cfg.hopliteEnabled, v -> {
                    // The master change is applied and saved first, then the page is refreshed so
                    // that dependent rows show the new state.
                    applyMasterToggle(cfg, v);
                    WaypointsClient.saveConfig();
                    screen.refreshPage();
                }, true);
        y = SettingsContentRows.addToggleRowWithButton(screen, y, btnH, rowGap, "Auto supply drop waypoints",
                "Automatically creates supply drop waypoints.", () -> cfg.hopliteAutoSupplyDropWaypoints, v -> {
                    cfg.hopliteAutoSupplyDropWaypoints = v;
                    WaypointsClient.saveConfig();
                }, () -> cfg.hopliteEnabled, "Configure", () -> screen.openSpecialLabelStylist(HopliteAppearanceScreen.Kind.SUPPLY_DROP));
        y = SettingsContentRows.addToggleRowWithButton(screen, y, btnH, rowGap, "Auto pick waypoint",
                "Creates a waypoint when you auto-pick a block.", () -> cfg.hopliteAutoPickCreatesWaypoint, v -> {
                    cfg.hopliteAutoPickCreatesWaypoint = v;
                    WaypointsClient.saveConfig();
                }, () -> cfg.hopliteEnabled, "Configure", () -> screen.openSpecialLabelStylist(HopliteAppearanceScreen.Kind.AUTO_PICK));

        y = SettingsContentRows.addSectionSpacer(screen, y, 10);
        y = SettingsContentRows.addHeader(screen, y, "Party");
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Party Management",
                "Sync parties you host with an automatically generated Party Folder.", () -> cfg.hoplitePartyManagement, v -> {
                    cfg.hoplitePartyManagement = v;
                    WaypointsClient.saveConfig();
                }, () -> cfg.hopliteEnabled);
        y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Add New Waypoints to Party",
                "Puts new waypoints from the menu or keybinds in your username folder inside the active Party Folder.",
                () -> cfg.hopliteNewWaypointsToParty, v -> {
                    cfg.hopliteNewWaypointsToParty = v;
                    // This row and the one below are enabled only when both Hoplite and party
                    // management are on.
                    WaypointsClient.saveConfig();
                }, () -> cfg.hopliteEnabled && cfg.hoplitePartyManagement);
        // As the last row, its returned y is not kept.
        SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Allow Party Members to Warp for Me",
                "When you lead a Patreon-powered party, let members run /p warp through you. " +
                        "Teammate requests share a server-enforced 15-second cooldown. Your own warps have no cooldown.",
                () -> cfg.hopliteAllowPartyWarp, v -> {
                    cfg.hopliteAllowPartyWarp = v;
                    WaypointsClient.saveConfig();
                }, () -> cfg.hopliteEnabled && cfg.hoplitePartyManagement);
    }

    /**
     * Turning the master off also clears party management. Turning it back on does not restore
     * party management, so the two party-dependent rows stay disabled until it is re-enabled by
     * hand. The other Hoplite flags keep their values.
     */
    static void applyMasterToggle(ModConfig config, boolean enabled) {
        config.hopliteEnabled = enabled;
        if (!enabled) {
            config.hoplitePartyManagement = false;
        }
    }

    static void buildExtras(SettingsScreen screen, int startY, int btnH, int rowGap) {
        int y = startY;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;

        // The same runnable is passed to the button and as the row's own action. Each run opens a
        // new toggle sneak screen with this screen as its parent.
        Runnable openToggleSneakOptions = () -> ScreenPopupHost.open(screen, new ToggleSneakConfigScreen(screen));
        y = SettingsContentRows.addSettingRow(screen, y, btnH, rowGap, "Toggle Sneak Options",
                "Configure toggle sneak behavior.",
                new UiButton(0, 0, 120, btnH,
                        Component.literal("Configure"),
                        openToggleSneakOptions),
                openToggleSneakOptions);
        y = SettingsContentRows.addToggleRowWithKeybindButton(screen, y, btnH, rowGap, "Sign GUI popup",
                "When OFF, placing signs will not open the sign editor, unless disabled by server policy.",
                () -> cfg.signGuiPopup, v -> {
                    cfg.signGuiPopup = v;
                    WaypointsClient.saveConfig();
                }, ServerFeaturePolicy.allows(WaypointsFeature.SIGN_MODIFICATIONS),
                WaypointsClient.getSignGuiPopupToggleKey());
        // The returned y is dropped because this is the last row.
        SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Show hidden potion effects (HUD)",
                "When ON, effects with hideParticles=true still show on the HUD.",
                () -> cfg.showHiddenPotionEffectsOnHud, v -> {
                    cfg.showHiddenPotionEffectsOnHud = v;
                    WaypointsClient.saveConfig();
                }, true);
    }
}
