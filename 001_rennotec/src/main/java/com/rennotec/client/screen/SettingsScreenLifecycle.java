/*
 * Builds, reopens, closes and switches the window mode of the settings screen, working directly on
 * SettingsScreen's package-visible fields. The stylist factories share one private builder that
 * opens the screen on the label stylist page with an opening animation. Each one then adds its own
 * mode: a forced composer for a preset, a detached edit of one waypoint with a save callback, or a
 * preview waypoint for a special label kind. Closing centers and saves the default composition
 * when configured, undoes detached-stylist config changes, and only then hands control back to the
 * parent screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
final class SettingsScreenLifecycle {
    private SettingsScreenLifecycle() {}

    /**
     * Makes presetId the active label preset and saves the config, but only when a config is
     * loaded and the id is non-blank. A null or blank id opens the stylist with the current preset
     * unchanged.
     */
    static SettingsScreen labelPresetStylist(Screen parent, String presetId) {
        ModConfig config = WaypointsClient.getConfig();
        if (config != null && presetId != null && !presetId.isBlank()) {
            config.activeLabelPresetId = presetId;
            WaypointsClient.saveConfig();
        }
        SettingsScreen screen = stylist(parent);
        screen.forceComposerStylist = true;
        return screen;
    }

    /**
     * The stylist edits this waypoint in detached mode, and onSave is kept for the detached save
     * path to run later.
     */
    static SettingsScreen waypointLabelStylist(Screen parent, Waypoint waypoint, Runnable onSave) {
        SettingsScreen screen = stylist(parent);
        screen.detachedStylistWaypoint = waypoint;
        screen.detachedStylistOnSave = onSave;
        return screen;
    }

    static SettingsScreen specialLabelStylist(Screen parent, HopliteAppearanceScreen.Kind kind) {
        SettingsScreen screen = stylist(parent);
        // A null kind falls back to SUPPLY_DROP, so the preview waypoint below always has a kind
        // to build from.
        screen.specialStylistKind = kind != null ? kind : HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        screen.detachedStylistWaypoint = SettingsSpecialAppearanceModel.createPreviewWaypoint(
                screen.specialStylistKind,
                SettingsSpecialAppearanceModel.appearance(screen.specialStylistKind, WaypointsClient.getConfig()));
        // The save callback points back to this screen, so edits to the preview waypoint are
        // stored as the special kind's appearance, not as a real waypoint.
        screen.detachedStylistOnSave = screen::persistSpecialStylistWaypointFromLifecycle;
        return screen;
    }

    private static SettingsScreen stylist(Screen parent) {
        // Both page and lastPage are set to the stylist so navigation state agrees from the first
        // frame, and the animation clock starts now so the open animation plays on first render.
        SettingsScreen screen = new SettingsScreen(parent);
        screen.page = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        screen.popupLabelEditor = true;
        return screen;
    }

    /**
     * Copies the navigation and stylist state into a fresh screen with the same parent. The
     * detached waypoint and callback are shared by reference, not copied.
     */
    static SettingsScreen reopen(SettingsScreen source) {
        SettingsScreen screen = new SettingsScreen(source.parent);
        screen.page = source.page;
        screen.developerPage = source.developerPage;
        screen.lastPage = source.lastPage;
        screen.importSubTab = source.importSubTab;
        SettingsScreen.windowedMode = SettingsScreen.windowedMode;
        screen.forceComposerStylist = source.forceComposerStylist;
        screen.detachedStylistWaypoint = source.detachedStylistWaypoint;
        screen.detachedStylistOnSave = source.detachedStylistOnSave;
        screen.specialStylistKind = source.specialStylistKind;
        screen.popupLabelEditor = source.popupLabelEditor;
        return screen;
    }

    static void close(SettingsScreen screen) {
        SettingsSearchInteractionCoordinator.resetPointerCursor(screen);
        ModConfig config = WaypointsClient.getConfig();
        // Centering runs only on the stylist page outside the embedded preset library, with a
        // loaded default composition and the center-when-done option on.
        if (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && !SettingsPageRouter.showingEmbeddedPresetLibrary(screen)
                && config != null
                && config.defaultLabelComposition != null
                && config.labelStylistCenterWhenDone) {
            // The composition is saved only when the centering call returns true, so closing
            // without a change writes nothing.
            if (SettingsComposerTransformModel.centerCompositionBounds(
                    config.defaultLabelComposition,
                    () -> screen.composerLayout(config, config.defaultLabelComposition),
                    true,
                    true,
                    () -> SettingsComposerCanvasViewport.computeElementRects(screen, config, config.defaultLabelComposition))) {
                SettingsComposerChangeCoordinator.save(screen, config, config.defaultLabelComposition);
            }
        }
        // The preview color is saved and the detached config restored before the waypoint is
        // cleared, because both steps run while the screen is still in detached mode.
        if (screen.detachedStylistActive()) {
            SettingsStylistPreviewColorController.maybeSavePreviewColor(screen, true);
            screen.restoreDetachedStylistConfig();
            screen.detachedStylistWaypoint = null;
        }
        if (screen.minecraftClient() != null) {
            screen.minecraftClient().setScreen(screen.parent);
            // A null parent means no screen follows, so a cursor regrab is scheduled for the
            // client.
            if (screen.parent == null) {
                WaypointsClient.scheduleWaylandCursorRegrab(screen.minecraftClient());
            }
        }
    }

    static void toggleWindowedMode(SettingsScreen screen) {
        // The current frame edges are captured as the animation start before the mode flips,
        // because reinitialization recomputes the frame for the new mode.
        screen.animFromLeft = screen.frameLeft;
        screen.animFromTop = screen.frameTop;
        screen.animFromRight = screen.frameRight;
        screen.animFromBottom = screen.frameBottom;
        SettingsScreen.windowedMode = !SettingsScreen.windowedMode;
        screen.modeAnimActive = true;
        screen.reinitializeFromLifecycle();
        // The start time is taken after reinitialization, so time spent rebuilding the layout does
        // not shorten the animation.
        screen.modeAnimStartMs = System.currentTimeMillis();
        screen.sidebarIndicator.reset();
        screen.primaryTabIndicator.reset();
        screen.secondaryTabIndicator.reset();
    }
}
