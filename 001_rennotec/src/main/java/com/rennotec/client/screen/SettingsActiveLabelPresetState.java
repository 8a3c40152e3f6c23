/*
 * Keeps the active label preset, the editor config's copy of its composition and globals, and
 * waypoints copied from that preset in step. Reads flow from LabelPresetStore into ModConfig and
 * the screen's activeLabelPreset. Writes flow from the editor into the store, after which
 * refreshPresetBackedWaypointCopies pushes the change into waypoints whose copies still match the
 * preset's previous state. Opening or switching a preset sets the screen's page to the Stylist and
 * calls init again, so the screen rebuilds for the new state.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

final class SettingsActiveLabelPresetState {

    private SettingsActiveLabelPresetState() {}

    /**
     * Does nothing without a config. The store is loaded before any id lookup.
     */
    static void syncIntoConfig(SettingsScreen screen) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) {
            return;
        }

        LabelPresetStore.ensureLoaded();

        String id = LabelPresetStore.validPresetIdOrDefault(cfg.activeLabelPresetId);
        // A null or blank id, or one the store cannot find, leaves active null.
        LabelPreset active = id != null && !id.isBlank() ? LabelPresetStore.findById(id) : null;

        // The id is written back only for a found preset, so an unknown id stays in config while
        // the screen's preset becomes null.
        if (active != null) {
            cfg.activeLabelPresetId = active.id;
        }

        screen.activeLabelPreset = active;

        if (active != null) {
            // A null composition or null globals on the preset leaves the config's current values
            // in place.
            if (active.composition != null) {
                cfg.defaultLabelComposition = LabelCompositions.deepCopy(active.composition);
            }
            if (active.globals != null) {
                LabelGlobals.copy(active.globals).applyToConfig(cfg);
            }
        }
    }

    /** Restores the preset to its origin snapshot and pushes that state into the editor config. */
    static boolean resetActiveLabelPreset(SettingsScreen screen, ModConfig cfg) {
        if (cfg == null) return false;
        LabelPreset active = screen.activeLabelPreset;
        // Falls back to looking up the config's preset id when the screen holds no preset.
        if (active == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            active = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (active == null) return false;

        // Copies of the pre-reset state are taken first, because the waypoint refresh compares
        // copies against the state before the reset.
        LabelComposition oldComp = LabelCompositions.deepCopy(active.composition);
        LabelGlobals oldGlobals  = LabelGlobals.copy(active.globals);

        LabelComposition origin_comp = LabelPresetStore.originCompositionForPreset(active);
        LabelGlobals     origin_glob = LabelPresetStore.originGlobalsForPreset(active);
        // Returns false with nothing changed when the store has neither an origin composition nor
        // origin globals for the preset.
        if (origin_comp == null && origin_glob == null) return false;

        LabelPresetStore.resetPresetToOrigin(active.id);
        // Re-read from the store, so the screen holds the preset as it is after the reset.
        active = LabelPresetStore.findById(active.id);
        screen.activeLabelPreset = active;

        if (origin_comp != null) cfg.defaultLabelComposition = LabelCompositions.deepCopy(origin_comp);
        if (origin_glob != null) LabelGlobals.copy(origin_glob).applyToConfig(cfg);
        if (active != null) {
            cfg.activeLabelPresetId = active.id;
            // Waypoints still matching the old state receive the reset composition.
            refreshPresetBackedWaypointCopies(active.id, oldComp, active.composition, oldGlobals);
        }
        SettingsComposerCanvasViewport.resetCanvasView(screen);

        SettingsStylistPreviewColorController.saveAfterStylistChange(screen);

        return true;
    }

    static void onPresetLibraryClosed(SettingsScreen screen) {
        // Re-pull any preset edits into screen.activeLabelPreset.
        LabelPresetStore.ensureLoaded();
        if (screen.detachedStylistActive()) {
            // A detached stylist follows its waypoint's source preset instead of the config.
            Waypoint wp = screen.detachedStylistWaypoint;
            // Without a waypoint or source preset id, the current preset is kept; otherwise it is
            // whatever the store finds for that id.
            screen.activeLabelPreset = wp != null && wp.hasSourcePresetId()
                ? LabelPresetStore.findById(wp.getSourcePresetId())
                : screen.activeLabelPreset;
            return;
        }
        syncIntoConfig(screen);
    }

    /** Opens the Stylist canvas for an existing preset without starting a rename. */
    static void openPresetForEditing(SettingsScreen screen, String presetId) {
        ModConfig cfg = WaypointsClient.getConfig();
        // The id is written and saved only for a non-blank preset id, but the page switches to the
        // Stylist either way.
        if (cfg != null && presetId != null && !presetId.isBlank()) {
            cfg.activeLabelPresetId = presetId;
            WaypointsClient.saveConfig();
        }
        screen.forceComposerStylist = true;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        screen.page = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.contentScroll = 0;
        screen.init();
    }

    /**
     * Makes {@code presetId} the active preset, loads it into the editor config, and keeps the
     * Stylist open.
     */
    static void switchActivePresetForEditing(SettingsScreen screen, String presetId) {
        ModConfig cfg = WaypointsClient.getConfig();
        // Any null or blank input, or an id the store cannot find, returns before anything
        // changes.
        if (screen == null || cfg == null || presetId == null || presetId.isBlank()) return;
        LabelPresetStore.ensureLoaded();
        LabelPreset target = LabelPresetStore.findById(presetId);
        if (target == null) return;

        // Runs before the active id and config change, while they still describe the outgoing
        // preset.
        SettingsStylistPreviewColorController.maybeSavePreviewColor(screen, true);
        cfg.activeLabelPresetId = target.id;
        screen.activeLabelPreset = target;
        if (target.composition != null) cfg.defaultLabelComposition = LabelCompositions.deepCopy(target.composition);
        if (target.globals != null) LabelGlobals.copy(target.globals).applyToConfig(cfg);
        WaypointsClient.saveConfig();
        // Clears transient editor state before init, so the rebuilt screen carries no selection,
        // undo history or drag from the previous preset.
        resetComposerStateForPresetSwitch(screen);
        screen.forceComposerStylist = true;
        screen.page = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.contentScroll = 0;
        screen.init();
    }

    private static void resetComposerStateForPresetSwitch(SettingsScreen screen) {
        // Open menus are closed before the fields they may use are cleared.
        UiDropdown.closeAnyMenu();
        SettingsComposerContextMenu.closeImmediate(screen);

        // Discard transient editor state from the outgoing preset.
        screen.composerPresetRenameActive = false;
        screen.composerPresetRenameBox = null;
        screen.composerSelection.clear();
        screen.composerSelectedKind = "";
        screen.composerSelectionNeedsInitOnRelease = false;
        screen.composerUndoModel.reset();
        screen.composerPropsScroll = 0.0;
        screen.composerPropsActiveDisclosureKey = null;
        screen.composerDisclosureStates.clear();
        screen.composerShapeUniformScaleByKind.clear();
        screen.composerPreviewColorPickerOpen = false;
        screen.composerColorPreviewAnimExpanding = false;
        screen.composerDragActive = false;
        screen.composerResizeActive = false;
        screen.composerResizeHandleIdx = -1;

        screen.composerMarqueeActive = false;
        screen.composerMarqueeBaseline.clear();
        screen.composerLayerDragActive = false;
        screen.composerLayerDragKind = "";
        screen.composerPanActive = false;
        screen.composerLabelHeightDragActive = false;
        screen.stylistHsvDragSv = false;
        screen.stylistHsvDragHue = false;
    }

    /** Captures the label-wide values persisted separately from the composition. */
    static LabelGlobals currentLabelGlobalsSnapshot(ModConfig cfg) {
        return LabelGlobals.fromConfig(cfg);
    }

    /** Persists editor changes to the active preset, then refreshes untouched waypoint copies. */
    static void persistActiveLabelPreset(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        // Nothing is persisted when the config or composition is null, or when no preset can be
        // found.
        if (cfg == null || comp == null) return;
        LabelPreset active = screen.activeLabelPreset;
        if (active == null && cfg.activeLabelPresetId != null && !cfg.activeLabelPresetId.isBlank()) {
            active = LabelPresetStore.findById(cfg.activeLabelPresetId);
        }
        if (active != null) {
            // Copies of the preset's state before the update are taken so the waypoint refresh can
            // recognise copies that still match it.
            LabelComposition oldComp = LabelCompositions.deepCopy(active.composition);
            LabelGlobals oldGlobals = LabelGlobals.copy(active.globals);
            LabelPresetStore.updatePreset(active.id, comp, currentLabelGlobalsSnapshot(cfg));
            // Re-read from the store after the update, so the screen holds the stored result.
            screen.activeLabelPreset = LabelPresetStore.findById(active.id);
            refreshPresetBackedWaypointCopies(active.id, oldComp, comp, oldGlobals);
        }
    }

    // Pushes the new preset composition into waypoint copies that still match the old one
    // (ignoring sourced fields), and drops per-waypoint globals that equal the old preset's.
    static void refreshPresetBackedWaypointCopies(String presetId, LabelComposition oldComp,
                                                  LabelComposition newComp, LabelGlobals oldGlobals) {
        // Skipped when there is no preset id or no waypoint manager.
        if (presetId == null || com.rennotec.WaypointsClient.waypointManager == null) return;
        boolean changed = false;
        for (Waypoint wp : com.rennotec.WaypointsClient.waypointManager.getInternal()) {
            if (wp == null || !presetId.equals(wp.getSourcePresetId())) continue;
            // A waypoint without its own composition is compared as if it held oldComp.
            LabelComposition wpComp = wp.hasLabelComposition()
                ? wp.getLabelComposition() : oldComp;
            if (LabelCompositions.equalsIgnoringSourcedFields(wpComp, oldComp)) {
                // The new composition keeps the waypoint's own sourced fields, taken from wpComp.
                wp.setLabelComposition(LabelCompositions.copyWithSourcedFieldsFrom(newComp, wpComp));
                changed = true;
            }
            // Per-waypoint globals equal to the old preset globals are cleared; globals that
            // differ are kept.
            if (wp.hasLabelGlobals() && LabelGlobals.equals(wp.getLabelGlobals(), oldGlobals)) {
                wp.clearLabelGlobals();
                changed = true;
            }
        }
        // Saves once after the loop, and only if at least one waypoint changed.
        if (changed) WaypointsClient.saveWaypoints();
    }
}
