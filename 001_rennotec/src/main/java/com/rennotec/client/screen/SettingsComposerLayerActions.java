/*
 * Handles the user's actions on the composer's layer panel, working on the config's default label
 * composition and on the screen's layer panel and canvas bounds. Reordering rebuilds the list from
 * composerKinds and copies it into the composition's layerOrder inside
 * SettingsComposerChangeCoordinator.reorderPreservingY. moveLayer then saves, while
 * moveLayerToIndexNoSave leaves saving to its caller. Hit tests turn the screen's panel fields
 * into SettingsComposerPanelGeometry calls. The block-render toggle writes to the detached
 * stylist's waypoint when that stylist is active, and to the active label preset otherwise.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

final class SettingsComposerLayerActions {
    private SettingsComposerLayerActions() {}

    /**
     * Moves a layer one step in data order, or to either end when delta is one of the Integer
     * sentinels. It returns without saving when nothing would change: a missing composition, an
     * unknown kind, a zero delta, or a layer already at the edge.
     */
    static void moveLayer(SettingsScreen screen, ModConfig cfg, String kind, int delta) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank() || delta == 0) return;
        final LabelComposition comp = cfg.defaultLabelComposition;
        final java.util.List<String> kinds = screen.composerKinds(comp);
        final int idx = kinds.indexOf(kind);
        if (idx < 0) return;
        final int next;
        // Integer.MAX_VALUE and Integer.MIN_VALUE stand for "move to the end" and "move to the
        // start". They are checked before the clamp so they are not reduced to a single step.
        if (delta == Integer.MAX_VALUE) {
            next = kinds.size() - 1;
        } else if (delta == Integer.MIN_VALUE) {
            next = 0;
        } else {
            // Only the sign of delta is used, so every other delta moves one slot. For example,
            // with kinds [a,b,c], kind "a" (idx 0) and delta 5, next is 1 and the order becomes
            // [b,a,c].
            next = net.minecraft.util.Mth.clamp(idx + Integer.signum(delta), 0, kinds.size() - 1);
        }
        if (next == idx) return;

        // The edit runs inside the coordinator so that it can keep the canvas Y position across
        // the reorder. Layer order is rewritten in full from the edited list, so layerOrder ends
        // up holding exactly the kinds composerKinds returned.
        SettingsComposerChangeCoordinator.reorderPreservingY(screen, cfg, comp, () -> {
            kinds.remove(idx);
            kinds.add(next, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
    }

    /**
     * Places the layer at an absolute data index and returns true only when the order changed, so
     * the caller knows whether a save is needed. Out-of-range targets are clamped: with 4 layers,
     * a target of 9 becomes index 3.
     */
    static boolean moveLayerToIndexNoSave(SettingsScreen screen, ModConfig cfg, String kind, int targetIdx) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank()) return false;
        final LabelComposition comp = cfg.defaultLabelComposition;
        final java.util.List<String> kinds = screen.composerKinds(comp);
        final int idx = kinds.indexOf(kind);
        if (idx < 0) return false;
        final int target = net.minecraft.util.Mth.clamp(targetIdx, 0, kinds.size() - 1);
        if (target == idx) return false;

        SettingsComposerChangeCoordinator.reorderPreservingY(screen, cfg, comp, () -> {
            kinds.remove(idx);
            kinds.add(target, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        return true;
    }

    static boolean canvasContains(SettingsScreen screen, double mouseX, double mouseY) {
        return SettingsComposerPanelGeometry.contains(
                screen.composerCanvasX, screen.composerCanvasY,
                screen.composerCanvasW, screen.composerCanvasH,
                mouseX, mouseY);
    }

    static int layerIndexAt(SettingsScreen screen, double mouseY) {
        return SettingsComposerPanelGeometry.layerIndexAt(screen.composerLayersPanelY, screen.composerRowH, mouseY);
    }

    /**
     * The row sits below the layer rows, and its position depends on the current layer count.
     */
    static int blockRenderRowY(SettingsScreen screen, LabelComposition comp) {
        return SettingsComposerPanelGeometry.blockRenderRowY(
                screen.composerLayersPanelY,
                screen.composerLayersPanelH,
                screen.composerRowH,
                screen.composerKinds(comp).size());
    }

    static boolean blockRenderAvailable(SettingsScreen screen) {
        return screen != null && !screen.detachedStylistActive() && screen.activeLabelPreset != null;
    }

    static boolean blockRenderRowContains(SettingsScreen screen, LabelComposition comp, double mouseX, double mouseY) {
        if (!blockRenderAvailable(screen)) return false;
        return SettingsComposerPanelGeometry.blockRenderRowContains(
                screen.composerLayersPanelX,
                screen.composerLayersPanelW,
                screen.composerRowH,
                blockRenderRowY(screen, comp),
                mouseX,
                mouseY);
    }

    /**
     * Outside the detached stylist, a missing preset counts as "block shown". In the detached
     * stylist, a waypoint with no display mode counts as hidden.
     */
    static boolean currentBlockRender(SettingsScreen screen) {
        if (screen.detachedStylistActive()) {
            Waypoint wp = screen.detachedStylistWaypoint;
            return wp != null && wp.getDisplayMode() != null && wp.getDisplayMode().includesBlock();
        }
        LabelPreset preset = screen.activeLabelPreset;
        return preset == null || preset.blockRender;
    }

    /**
     * In the detached stylist, the block flag is folded into the waypoint's four-way display mode,
     * and the label half keeps its current state.
     */
    static void setBlockRender(SettingsScreen screen, boolean visible) {
        if (screen.detachedStylistActive()) {
            Waypoint wp = screen.detachedStylistWaypoint;
            if (wp == null) return;
            // A null mode is read as BOTH, so the label stays visible when the block is toggled.
            Waypoint.DisplayMode current = wp.getDisplayMode() != null
                    ? wp.getDisplayMode()
                    : Waypoint.DisplayMode.BOTH;
            boolean labelVisible = current.includesLabel();
            // The mapping is: block on with label gives BOTH, block on without label gives
            // BLOCK_ONLY, block off with label gives LABEL_ONLY, and block off without label gives
            // HIDDEN.
            wp.setDisplayMode(visible
                    ? (labelVisible ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.BLOCK_ONLY)
                    : (labelVisible ? Waypoint.DisplayMode.LABEL_ONLY : Waypoint.DisplayMode.HIDDEN));
            WaypointsClient.saveWaypoints();
            if (screen.detachedStylistOnSave != null) {
                screen.detachedStylistOnSave.run();
            }
            return;
        }

        LabelPreset preset = screen.activeLabelPreset;
        if (preset == null) return;
        preset.blockRender = visible;
        // Stamps the edit time before saving the preset store.
        preset.lastModifiedMs = System.currentTimeMillis();
        LabelPresetStore.save();
        // Looks the preset up again by id after saving, so the screen holds the instance that the
        // store returns for that id.
        screen.activeLabelPreset = LabelPresetStore.findById(preset.id);
    }

    static void openBlockProperties(SettingsScreen screen) {
        if (screen == null || screen.detachedStylistActive()) return;
        LabelPreset preset = screen.activeLabelPreset;
        if (preset == null || preset.id == null || preset.id.isBlank()) return;
        ScreenPopupHost.open(screen, new PresetBlockPropertiesScreen(screen, preset.id));
    }

    static boolean isOverLayerPanel(SettingsScreen screen, double mouseX, double mouseY) {
        return SettingsComposerPanelGeometry.contains(
                screen.composerLayersPanelX,
                screen.composerLayersPanelY,
                screen.composerLayersPanelW,
                screen.composerLayersPanelH,
                mouseX, mouseY);
    }

    /**
     * Row indexes here are display positions. The selection model maps them onto the data-ordered
     * kinds list.
     */
    static String layerKindAtRow(SettingsScreen screen, LabelComposition comp, int displayIdx) {
        return SettingsComposerSelectionModel.layerKindAtRow(screen.composerKinds(comp), displayIdx);
    }

    static int dataIdxFromDisplay(SettingsScreen screen, LabelComposition comp, int displayIdx) {
        return SettingsComposerSelectionModel.dataIdxFromDisplay(screen.composerKinds(comp), displayIdx);
    }
}
