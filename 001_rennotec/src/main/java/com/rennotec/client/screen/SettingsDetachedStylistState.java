/*
 * Runs a detached label-stylist session for one waypoint held on a SettingsScreen. The shared
 * ModConfig's default label composition and label globals act as the composer's working buffer.
 * prepareConfig snapshots those config values and loads the waypoint's style into them. Edits go
 * back out through persistWaypointStyle or applyChangesToPreset, and restoreConfig writes the
 * snapshot back. Every method reads its state from the screen's detached stylist fields, and
 * special-waypoint work is delegated to SettingsSpecialAppearanceModel.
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

/**
 * Holds only static helpers; the private constructor means no instance is ever created.
 */
final class SettingsDetachedStylistState {
    private SettingsDetachedStylistState() {
    }

    static void persistSpecialStylistWaypoint(SettingsScreen screen) {
        SettingsSpecialAppearanceModel.persistSpecialStylistWaypoint(
                screen.specialStylistKind, screen.detachedStylistWaypoint, screen.specialStylistActive(), WaypointsClient.getConfig());
    }

    static boolean supportsDeleteOnArrival(SettingsScreen screen) {
        return SettingsSpecialAppearanceModel.supportsDeleteOnArrival(screen.detachedStylistWaypoint);
    }

    static boolean deleteOnArrival(SettingsScreen screen) {
        return SettingsSpecialAppearanceModel.deleteOnArrival(
                screen.detachedStylistWaypoint, WaypointsClient.getConfig());
    }

    static void setDeleteOnArrival(SettingsScreen screen, boolean enabled) {
        SettingsSpecialAppearanceModel.setDeleteOnArrival(
                screen.detachedStylistWaypoint, enabled, screen.specialStylistActive(), screen.detachedStylistOnSave);
    }

    static void prepareConfig(SettingsScreen screen) {
        ModConfig cfg = WaypointsClient.getConfig();
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;
        cfg.ensureLabelComposition();
        // The snapshot is taken only on the first call after a restore. Later calls in the same
        // session would otherwise capture the waypoint style that the previous call loaded,
        // instead of the user's original defaults.
        if (!screen.detachedStylistConfigPrepared) {
            screen.detachedOriginalDefaultComposition = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
            screen.detachedOriginalGlobals = LabelGlobals.fromConfig(cfg);
            screen.detachedStylistConfigPrepared = true;
        }
        loadComposerStateFromWaypoint(screen, cfg);
    }

    /**
     * Overwrites the config's working composition and globals with the waypoint's style. The
     * composition comes from the waypoint's own override, else the preset-effective one, else the
     * built-in default. It is deep-copied so composer edits go to the copy and not to the
     * waypoint's or preset's object.
     */
    static void loadComposerStateFromWaypoint(SettingsScreen screen, ModConfig cfg) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (cfg == null || waypoint == null) return;
        LabelComposition comp = waypoint.hasLabelComposition()
                ? waypoint.getLabelComposition()
                : LabelPresetStore.effectiveComposition(waypoint, cfg);
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
        }
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(comp);

        LabelGlobals g = waypoint.hasLabelGlobals()
                ? waypoint.getLabelGlobals()
                : LabelPresetStore.effectiveGlobals(waypoint);
        // With no waypoint or preset globals, the pre-session snapshot is preferred, so the user's
        // original globals stay in place. Reading the current config is the last resort when no
        // snapshot exists.
        if (g == null) {
            g = screen.detachedOriginalGlobals != null
                    ? screen.detachedOriginalGlobals
                    : LabelGlobals.fromConfig(cfg);
        }
        LabelGlobals.copy(g).applyToConfig(cfg);
        // Set to null when the waypoint has no source preset id.
        screen.activeLabelPreset = waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : null;
    }

    static String waypointName(SettingsScreen screen) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (screen.specialStylistActive()) {
            ModConfig.HopliteAppearance appearance = SettingsSpecialAppearanceModel.appearance(
                    screen.specialStylistKind, WaypointsClient.getConfig());
            return appearance != null && appearance.waypointName != null ? appearance.waypointName : "";
        }
        String name = waypoint != null ? waypoint.getName() : null;
        return name != null ? name : "";
    }

    /**
     * A null name is stored as empty. In special mode the typed name goes into the appearance
     * record and the waypoint gets only a preview name, so the config is saved rather than the
     * waypoint list; with no appearance nothing changes. Otherwise the waypoint list is saved only
     * on a real change, so retyping the same name triggers no save and no callback.
     */
    static void setWaypointName(SettingsScreen screen, String raw) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (waypoint == null) return;
        String next = raw != null ? raw : "";
        if (screen.specialStylistActive()) {
            ModConfig.HopliteAppearance appearance = SettingsSpecialAppearanceModel.appearance(
                    screen.specialStylistKind, WaypointsClient.getConfig());
            if (appearance != null) {
                appearance.waypointName = next;
                waypoint.setName(SettingsSpecialAppearanceModel.previewName(screen.specialStylistKind, next));
                WaypointsClient.saveConfig();
                if (screen.detachedStylistOnSave != null) screen.detachedStylistOnSave.run();
            }
            return;
        }

        if (!next.equals(waypoint.getName())) {
            waypoint.setName(next);
            if (!screen.specialStylistActive()) WaypointsClient.saveWaypoints();
            if (screen.detachedStylistOnSave != null) screen.detachedStylistOnSave.run();
        }
    }

    /**
     * Returns false without writing unless the waypoint links to an existing preset and the edited
     * style differs from that preset's composition or globals.
     */
    static boolean applyChangesToPreset(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (waypoint == null || cfg == null || comp == null || !waypoint.hasSourcePresetId()) return false;
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null) return false;

        // Copies of the old values are taken before updatePreset so
        // refreshPresetBackedWaypointCopies can compare against the pre-update state.
        LabelComposition oldComp = LabelCompositions.deepCopy(preset.composition);
        LabelGlobals oldGlobals = LabelGlobals.copy(preset.globals);
        LabelGlobals newGlobals = LabelGlobals.fromConfig(cfg);
        LabelComposition presetComp = LabelCompositions.copyWithSourcedFieldsFrom(comp, oldComp);
        if (LabelCompositions.equals(presetComp, oldComp)
                && LabelGlobals.equals(newGlobals, oldGlobals)) {
            return false;
        }

        if (!LabelPresetStore.updatePreset(preset.id, presetComp, newGlobals)) {
            return false;
        }
        screen.activeLabelPreset = LabelPresetStore.findById(preset.id);
        SettingsActiveLabelPresetState.refreshPresetBackedWaypointCopies(preset.id, oldComp, presetComp, oldGlobals);
        waypoint.setSourcePresetId(preset.id);
        // Dropping the waypoint's own overrides makes it follow the preset again. The reload below
        // then fills the composer from the updated preset.
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        WaypointsClient.saveWaypoints();
        if (screen.detachedStylistOnSave != null) screen.detachedStylistOnSave.run();
        loadComposerStateFromWaypoint(screen, cfg);
        // Undo history and the canvas view are reset because their state describes the style from
        // before it was folded into the preset.
        screen.composerUndoModel.reset();
        SettingsComposerCanvasViewport.resetCanvasView(screen);
        return true;
    }

    /**
     * Puts one element of a reference composition into comp and saves it through the change
     * coordinator; kind picks "icon", "text", "distance" or "shape". The reference is the special
     * kind's preset composition, or else a deep copy of the linked preset's. An unknown kind, or
     * no reference, returns false and leaves comp unchanged.
     */
    static boolean restoreElementFromPreset(SettingsScreen screen, ModConfig cfg, LabelComposition comp, String kind) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (waypoint == null || comp == null || kind == null) return false;
        LabelComposition presetComp;
        HopliteAppearanceScreen.Kind specialKind = screen.detachedSpecialWaypointKind();
        if (specialKind != null) {
            presetComp = screen.specialPresetComposition(specialKind);
        } else if (waypoint.hasSourcePresetId()) {
            LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
            if (preset == null || preset.composition == null) return false;
            presetComp = LabelCompositions.deepCopy(preset.composition);
        } else {
            return false;
        }
        switch (kind) {
            case "icon" -> comp.icon = presetComp.icon;
            case "text" -> comp.text = presetComp.text;
            case "distance" -> comp.distance = presetComp.distance;
            case "shape" -> comp.shape = presetComp.shape;
            default -> { return false; }
        }
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        return true;
    }

    /**
     * Stores a deep copy of comp and the config's current globals as the waypoint's own overrides
     * and marks it STYLIST.
     */
    static void persistWaypointStyle(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        if (waypoint == null || comp == null) return;
        waypoint.setLabelComposition(LabelCompositions.deepCopy(comp));
        waypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        // A mode that includes the block becomes BOTH; any other mode, null included, becomes
        // LABEL_ONLY, so after this call the label is shown in either case.
        waypoint.setDisplayMode(waypoint.getDisplayMode() != null && waypoint.getDisplayMode().includesBlock()
                ? Waypoint.DisplayMode.BOTH
                : Waypoint.DisplayMode.LABEL_ONLY);
        // In special mode the waypoint list is not saved; only the save callback runs.
        if (screen.specialStylistActive()) {
            if (screen.detachedStylistOnSave != null) screen.detachedStylistOnSave.run();
            return;
        }
        WaypointsClient.saveWaypoints();
        if (screen.detachedStylistOnSave != null) screen.detachedStylistOnSave.run();
    }

    /**
     * Does nothing unless prepareConfig ran since the last restore. Clearing the flag lets the
     * next prepare take a fresh snapshot.
     */
    static void restoreConfig(SettingsScreen screen) {
        if (!screen.detachedStylistConfigPrepared) return;
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            cfg.defaultLabelComposition = LabelCompositions.deepCopy(screen.detachedOriginalDefaultComposition);
            if (screen.detachedOriginalGlobals != null) {
                LabelGlobals.copy(screen.detachedOriginalGlobals).applyToConfig(cfg);
            }
        }
        screen.detachedStylistConfigPrepared = false;
    }
}
