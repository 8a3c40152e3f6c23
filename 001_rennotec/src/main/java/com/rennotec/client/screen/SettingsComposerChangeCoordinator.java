/*
 * Routes composer edits from SettingsScreen through SettingsComposerTransformModel and the
 * screen's undo model. Layout is passed as a supplier that calls composerLayout, so the model can
 * query it at any point around a mutation. save, undo and redo share one after-change sequence:
 * persist to the detached waypoint style if active, otherwise to the active label preset on the
 * stylist page; then refresh preset buttons and run the stylist save. Undo transactions bracket
 * edits on cfg.defaultLabelComposition, and the ForActiveScreen variants find the current screen
 * themselves.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.Collection;
import java.util.Map;

import net.minecraft.client.Minecraft;

final class SettingsComposerChangeCoordinator {
    private SettingsComposerChangeCoordinator() {
    }

    static void reorderPreservingY(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp, Runnable mutate) {
        SettingsComposerTransformModel.reorderPreservingY(comp,
                () -> screen.composerLayout(cfg, comp), mutate);
    }

    static Map<String, Float> naturalYWorld(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp) {
        return SettingsComposerTransformModel.naturalYWorld(
                () -> screen.composerLayout(cfg, comp));
    }

    /**
     * Returns false without calling the model for null or empty kinds or when both axes are off.
     * computeElementRects is passed as a callback so the model can have the screen's rectangle
     * caches refreshed.
     */
    static boolean centerElementKindsBounds(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp, Collection<String> kinds,
            boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty()) return false;
        if (!horizontal && !vertical) return false;
        return SettingsComposerTransformModel.centerElementKindsBounds(comp, kinds,
                () -> screen.composerLayout(cfg, comp), horizontal, vertical,
                () -> SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp));
    }

    static boolean elementNeedsCentering(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp, Collection<String> kinds,
            boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty()) return false;
        if (!horizontal && !vertical) return false;
        return SettingsComposerTransformModel.elementNeedsCentering(kinds,
                () -> screen.composerLayout(cfg, comp), horizontal, vertical);
    }

    /**
     * Without a config or composition the mutation still runs but centers are not preserved; a
     * null mutation does nothing.
     */
    static void mutatePreservingCenters(SettingsScreen screen, ModConfig cfg,
            LabelComposition comp, Runnable mutate) {
        if (cfg == null || comp == null || mutate == null) {
            if (mutate != null) mutate.run();
            return;
        }
        SettingsComposerTransformModel.mutatePreservingCenters(comp,
                () -> screen.composerLayout(cfg, comp), screen::composerKindForIndex,
                mutate);
    }

    static void save(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        // The undo snapshot is recorded before persisting. On pages other than the stylist page
        // with no detached stylist, nothing is persisted, but buttons are refreshed and the
        // stylist save still runs.
        screen.composerUndoModel.recordIfChanged(comp);
        if (screen.detachedStylistActive()) {
            screen.persistDetachedWaypointStyle(cfg, comp);
        } else if (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
            screen.persistActiveLabelPreset(cfg, comp);
        }
        SettingsComposerPresetActions.refreshActionButtons(screen, cfg, comp);
        SettingsStylistPreviewColorController.saveAfterStylistChange(screen);
    }
    static void beginUndoTransaction(SettingsScreen screen, ModConfig cfg) {
        // Transactions always act on cfg.defaultLabelComposition, not a passed composition; a null
        // config passes null to the undo model.
        LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
        screen.composerUndoModel.beginTransaction(comp);
    }

    static void endUndoTransaction(SettingsScreen screen, ModConfig cfg) {
        LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
        screen.composerUndoModel.endTransaction(comp);
    }

    /**
     * Returns false if there is no config, no composition or nothing to undo. Otherwise the
     * returned instance replaces cfg.defaultLabelComposition before persisting. recordIfChanged is
     * not called here, so the undo step is not itself recorded.
     */
    static boolean undo(SettingsScreen screen, ModConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        LabelComposition previous = screen.composerUndoModel.undo(cfg.defaultLabelComposition);
        if (previous == null) return false;
        cfg.defaultLabelComposition = previous;
        if (screen.detachedStylistActive()) {
            screen.persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
            screen.persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        SettingsComposerPresetActions.refreshActionButtons(screen, cfg, cfg.defaultLabelComposition);
        SettingsStylistPreviewColorController.saveAfterStylistChange(screen);
        return true;
    }

    /**
     * Mirrors undo, stepping forward through the undo model and persisting the returned
     * composition the same way.
     */
    static boolean redo(SettingsScreen screen, ModConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        LabelComposition next = screen.composerUndoModel.redo(cfg.defaultLabelComposition);
        if (next == null) return false;
        cfg.defaultLabelComposition = next;
        if (screen.detachedStylistActive()) {
            screen.persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
            screen.persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        SettingsComposerPresetActions.refreshActionButtons(screen, cfg, cfg.defaultLabelComposition);
        SettingsStylistPreviewColorController.saveAfterStylistChange(screen);
        return true;
    }

    /**
     * Acts only when the current screen is a SettingsScreen on the stylist page with search
     * inactive; begin and end each check these conditions at their own call time.
     */
    static void beginUndoTransactionForActiveScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) instanceof SettingsScreen screen
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && !screen.isSearchActive()) {
            beginUndoTransaction(screen, WaypointsClient.getConfig());
        }
    }

    static void endUndoTransactionForActiveScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) instanceof SettingsScreen screen
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && !screen.isSearchActive()) {
            endUndoTransaction(screen, WaypointsClient.getConfig());
        }
    }
}
