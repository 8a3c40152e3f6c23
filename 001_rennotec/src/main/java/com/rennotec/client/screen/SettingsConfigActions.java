/*
 * Runs the settings screen's config transfer and reset actions, reporting each outcome through a
 * caller-supplied callback that takes a message and a colour. Clipboard export and import run
 * inline. File export and import open a native dialog on a background thread, then post back with
 * client.execute so config changes and status updates run on the client thread. Imports replace
 * the live config through applyConfig and then run the caller's refresh. Resets go through a
 * confirm popup whose callback always reopens a fresh SettingsScreen on the same page.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.ClientScreenCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Export/import and reset actions used by SettingsScreen. */
final class SettingsConfigActions {
    private SettingsConfigActions() {}

    /**
     * Serializes the live config with toSettingsJson and puts it on the system clipboard; a null
     * client or keyboard handler reports a red error and writes nothing.
     */
    static void exportToClipboard(Minecraft mc, BiConsumer<Component, ChatFormatting> status) {
        if (mc == null || mc.keyboardHandler == null) {
            status.accept(Component.literal("Clipboard not available."), ChatFormatting.RED);
            return;
        }
        String json = ConfigStorage.toSettingsJson(com.rennotec.WaypointsClient.getConfig());
        mc.keyboardHandler.setClipboard(json);
        status.accept(Component.literal("Exported settings to clipboard."), ChatFormatting.GREEN);
    }

    /**
     * Reads the clipboard, parses it with fromJson and applies the result. A thrown parse error
     * and a null result both end as the same red "Invalid JSON" status, with the live config
     * untouched and refresh not run.
     */
    static void importFromClipboard(Minecraft mc, BiConsumer<Component, ChatFormatting> status, Runnable refresh) {
        if (mc == null || mc.keyboardHandler == null) {
            status.accept(Component.literal("Clipboard not available."), ChatFormatting.RED);
            return;
        }
        String text = mc.keyboardHandler.getClipboard();
        ModConfig imported = null;
        try {
            imported = ConfigStorage.fromJson(text);
        } catch (Exception ignored) {
            imported = null;
        }
        if (imported == null) {
            status.accept(Component.literal("Invalid JSON in clipboard."), ChatFormatting.RED);
            return;
        }
        com.rennotec.WaypointsClient.applyConfig(imported);
        status.accept(Component.literal("Imported settings from clipboard."), ChatFormatting.GREEN);
        // Refresh runs last, after applyConfig, so the caller rebuilds from the imported values.
        refresh.run();
    }

    /**
     * The JSON is built on the calling thread before the dialog thread starts, so the file holds
     * the config as it was when the action began, even if it changes while the dialog is open. A
     * null client returns with no status at all.
     */
    static void exportToFile(Minecraft mc, BiConsumer<Component, ChatFormatting> status) {
        if (mc == null) {
            return;
        }
        ModConfig cfg = com.rennotec.WaypointsClient.getConfig();
        final String json = ConfigStorage.toSettingsJson(cfg);
        status.accept(Component.literal("Opening save dialog..."), ChatFormatting.GRAY);
        final Minecraft client = mc;
        // The native dialog blocks, so it runs on a named worker thread; everything after the
        // choice is posted back with client.execute to run on the client thread.
        new Thread(() -> {
            // Seeds the dialog's start directory from the stored config before the dialog opens.
            SettingsFileDialogService.syncLastNativeDialogDirFromConfig();
            Path chosen = SettingsFileDialogService.openSettingsFileDialog("Export rennoTec settings", 1, SettingsFileUtil.suggestedSettingsFileName(Minecraft.getInstance()));
            client.execute(() -> {
                if (chosen == null) {
                    status.accept(Component.literal("Save canceled."), ChatFormatting.GRAY);
                    return;
                }
                // The chosen path gets the .wsettings extension through ensureExtension, and its
                // directory is remembered for the next dialog before the write is attempted.
                Path out = ExportFileUtil.ensureExtension(chosen, ".wsettings");
                SettingsFileDialogService.persistLastImportExportDir(out);
                try {
                    // Missing parent directories are created first; resolving to an absolute path
                    // gives a bare file name a non-null parent. Any I/O failure is reported only
                    // as "Save failed." with no detail.
                    Path parent = out.toAbsolutePath().getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }
                    // A null JSON string is written as an empty file rather than failing.
                    Files.writeString(out, json != null ? json : "");
                    status.accept(Component.literal("Saved: " + out.getFileName()), ChatFormatting.GREEN);
                } catch (Exception ignored) {
                    status.accept(Component.literal("Save failed."), ChatFormatting.RED);
                }
            });
        }, "rennotec-settings-export-dialog").start();
    }

    /**
     * Unlike export, reading and parsing the chosen file happen on the worker thread; only the
     * directory save, applyConfig, status and refresh are posted to the client thread. A null
     * client returns with no status.
     */
    static void importFromFile(Minecraft mc, BiConsumer<Component, ChatFormatting> status, Runnable refresh) {
        if (mc == null) {
            return;
        }
        status.accept(Component.literal("Opening open dialog..."), ChatFormatting.GRAY);
        final Minecraft client = mc;
        new Thread(() -> {
            SettingsFileDialogService.syncLastNativeDialogDirFromConfig();
            Path chosen = SettingsFileDialogService.openSettingsFileDialog("Import rennoTec settings", 0, null);
            // Cancel and read errors return early from the worker, so the directory is not
            // remembered in those cases.
            if (chosen == null) {
                client.execute(() -> status.accept(Component.literal("Open canceled."), ChatFormatting.GRAY));
                return;
            }
            String text;
            try {
                text = Files.readString(chosen);
            } catch (Exception ignored) {
                client.execute(() -> status.accept(Component.literal("Failed to read file."), ChatFormatting.RED));
                return;
            }
            ModConfig importedTemp = null;
            try {
                importedTemp = ConfigStorage.fromJson(text);
            } catch (Exception ignored) {
                importedTemp = null;
            }
            // Copied into a final local so the posted lambda can capture it.
            final ModConfig imported = importedTemp;
            client.execute(() -> {
                // The directory is remembered once the file was read, even when its contents then
                // fail to parse.
                SettingsFileDialogService.persistLastImportExportDir(chosen);
                if (imported == null) {
                    status.accept(Component.literal("Invalid .wsettings file."), ChatFormatting.RED);
                    return;
                }
                com.rennotec.WaypointsClient.applyConfig(imported);
                status.accept(Component.literal("Imported settings."), ChatFormatting.GREEN);
                refresh.run();
            });
        }, "rennotec-settings-import-dialog").start();
    }

    /**
     * Shows a confirm popup over the current screen when it is a SettingsScreen, otherwise over
     * parent. Either answer rebuilds a new SettingsScreen with the same parent and page; only
     * "yes" resets that page's fields and calls saveConfig.
     */
    static void resetCurrentPageToDefaults(Minecraft mc, Screen parent, SettingsScreen.Page page) {
        if (mc == null) {
            return;
        }
        Screen host = ClientScreenCompat.screen(mc) instanceof SettingsScreen ? ClientScreenCompat.screen(mc) : parent;
        // A null page only changes the prompt text to "current page".
        String pageLabel = page != null ? page.label : "current page";
        StyledConfirmPopupScreen confirm = new StyledConfirmPopupScreen(
                host,
                Component.literal("Reset " + pageLabel + " settings to default?"),
                Component.literal("This cannot be undone."),
                yes -> {
                    if (yes) {
                        resetThisPage(page);
                        com.rennotec.WaypointsClient.saveConfig();
                    }
                    SettingsScreen next = new SettingsScreen(parent);
                    next.page = page;
                    mc.setScreenAndShow(next);
                }
        );
        ScreenPopupHost.open(host, confirm);
    }

    /**
     * Overwrites the fields shown on the given page with values from a freshly created default
     * config, then runs sanitize. Pages without a case change nothing except what sanitize
     * adjusts. Does nothing when there is no live config.
     */
    private static void resetThisPage(SettingsScreen.Page page) {
        ModConfig cfg = com.rennotec.WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }
        ModConfig defaults = ConfigStorage.createDefaultConfig();
        // Captured before the switch so the death-waypoint hidden state is synced only when a
        // GENERAL reset actually flips the toggle, for example from on to an off default.
        boolean prevDeathWaypoints = cfg.deathWaypoints;
        switch (page) {
            case GENERAL:
                cfg.deathWaypoints = defaults.deathWaypoints;
                cfg.deathWaypointAppearance = defaults.deathWaypointAppearance;
                cfg.deathWaypointDeleteOnArrivalDefault = defaults.deathWaypointDeleteOnArrivalDefault;
                cfg.targetIgnoresFoliage = defaults.targetIgnoresFoliage;
                cfg.waypointRenderMode = defaults.waypointRenderMode;
                cfg.ignoreFov = defaults.ignoreFov;
                cfg.ignoreFovBaselineDeg = defaults.ignoreFovBaselineDeg;
                cfg.ignoreMinecraftGuiScale = defaults.ignoreMinecraftGuiScale;
                cfg.waypointMenuGuiScale = defaults.waypointMenuGuiScale;
                cfg.menuBackgroundDarknessPercent = defaults.menuBackgroundDarknessPercent;
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                cfg.waypointMenuSortOrder = defaults.waypointMenuSortOrder;
                break;
            case KEYBINDS:
                cfg.hideWaypointsDistanceThreshold = defaults.hideWaypointsDistanceThreshold;
                break;
            case WAYPOINTS_LABEL_STYLIST:
                copyStylistDefaults(cfg, defaults);
                break;
            case DEFAULTS_SINGLE:
                cfg.singleWaypointDefaults = defaults.singleWaypointDefaults;
                // The label eye offset and fade fields are reset by both DEFAULTS_SINGLE and
                // DEFAULTS_CLUMP.
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_CLUMP:
                cfg.clumpDefaults = defaults.clumpDefaults;
                cfg.clumpEditDefault = defaults.clumpEditDefault;
                cfg.labelEyeOffset = defaults.labelEyeOffset;
                cfg.labelFadeOutRange = defaults.labelFadeOutRange;
                cfg.labelFadeStartBlocks = defaults.labelFadeStartBlocks;
                cfg.labelFadeEndBlocks = defaults.labelFadeEndBlocks;
                break;
            case DEFAULTS_GROUP:
                cfg.groupDefaults = defaults.groupDefaults;
                cfg.groupCollapseDistance = defaults.groupCollapseDistance;
                break;
            case QUICK_SETTINGS:
                cfg.perWaypointEditor = defaults.perWaypointEditor;
                break;
            case HOPLITE:
                cfg.hopliteEnabled = defaults.hopliteEnabled;
                cfg.hopliteAutoSupplyDropWaypoints = defaults.hopliteAutoSupplyDropWaypoints;
                cfg.hopliteAutoPickCreatesWaypoint = defaults.hopliteAutoPickCreatesWaypoint;
                cfg.hopliteSupplyDropAppearance = defaults.hopliteSupplyDropAppearance;
                cfg.hopliteAutoPickAppearance = defaults.hopliteAutoPickAppearance;
                break;
            case HOPLITE_EXTRAS:
                cfg.toggleSneakImprovements = defaults.toggleSneakImprovements;
                cfg.sneakKeybindOverrides = defaults.sneakKeybindOverrides;
                cfg.crawlToggleSneakIndicator = defaults.crawlToggleSneakIndicator;
                cfg.toggleSneakIndicatorMode = defaults.toggleSneakIndicatorMode;
                cfg.signGuiPopup = defaults.signGuiPopup;
                cfg.showHiddenPotionEffectsOnHud = defaults.showHiddenPotionEffectsOnHud;
                break;
            default:
                break;
        }
        // Sanitize runs over the whole config, not only the reset fields, and before the
        // death-waypoint sync reads the final value.
        ConfigStorage.sanitize(cfg);
        if (page == SettingsScreen.Page.GENERAL && prevDeathWaypoints != cfg.deathWaypoints) {
            com.rennotec.WaypointsClient.syncDeathWaypointsHiddenStateAfterToggle(cfg.deathWaypoints);
        }
    }

    /**
     * Same confirm flow as the page reset, but "yes" hands the full reset to
     * resetConfigToDefaults; the page argument only decides which page the reopened screen shows.
     */
    static void resetAllSettings(Minecraft mc, Screen parent, SettingsScreen.Page page) {
        if (mc == null) {
            return;
        }
        Screen host = ClientScreenCompat.screen(mc) instanceof SettingsScreen ? ClientScreenCompat.screen(mc) : parent;
        StyledConfirmPopupScreen confirm = new StyledConfirmPopupScreen(
                host,
                Component.literal("Reset all settings to default?"),
                Component.literal("This cannot be undone."),
                yes -> {
                    if (yes) {
                        com.rennotec.WaypointsClient.resetConfigToDefaults();
                    }
                    SettingsScreen next = new SettingsScreen(parent);
                    next.page = page;
                    mc.setScreenAndShow(next);
                }
        );
        ScreenPopupHost.open(host, confirm);
    }

    /**
     * Copies the label stylist fields from defaults, or from a newly created default config when
     * defaults is null. Returns false, copying nothing, only when cfg is null; resetThisPage
     * ignores the result.
     */
    static boolean copyStylistDefaults(ModConfig cfg, ModConfig defaults) {
        if (cfg == null) {
            return false;
        }
        ModConfig d = defaults != null ? defaults : ConfigStorage.createDefaultConfig();
        cfg.defaultLabelType = d.defaultLabelType;
        cfg.initialAlwaysCapitalize = d.initialAlwaysCapitalize;
        cfg.initialSquareBackground = d.initialSquareBackground;
        cfg.labelIconFallbackId = d.labelIconFallbackId;
        cfg.labelTextDefaultName = d.labelTextDefaultName;
        cfg.showDistance = d.showDistance;
        cfg.alwaysShowDistance = d.alwaysShowDistance;
        cfg.labelOpacityPercent = d.labelOpacityPercent;
        cfg.labelBgPad = d.labelBgPad;
        cfg.labelContentScale = d.labelContentScale;
        cfg.distanceContentScale = d.distanceContentScale;
        cfg.iconScale = d.iconScale;
        cfg.labelTextShadow = d.labelTextShadow;
        cfg.labelTextShadowOpacityPercent = d.labelTextShadowOpacityPercent;
        cfg.labelTextShadowDarkenMul = d.labelTextShadowDarkenMul;
        cfg.waypointScaleExponent = d.waypointScaleExponent;
        cfg.labelStylistPreviewColorRgb = d.labelStylistPreviewColorRgb;
        return true;
    }
}
