/*
 * Handles keyboard shortcuts on the label stylist page of the settings screen. It works on the
 * config's default label composition. The entry point first checks that the shortcut context
 * applies and that a config and composition exist. It then tries each shortcut handler in a fixed
 * order, and the first one that returns true consumes the key. Most handlers change the screen's
 * composerSelection or the composition, then call screen.init() to rebuild the widgets. Movement,
 * rotation and group-offset changes are saved through SettingsComposerChangeCoordinator.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;

final class SettingsComposerKeyboardHandler {

    private SettingsComposerKeyboardHandler() {
    }

    /**
     * Order matters because handlers share key codes. The layer handler claims the Ctrl-modified
     * codes 82 and 81 when something is selected. The move handler rejects any key pressed with
     * Ctrl. So those codes with Ctrl either change layers or do nothing, and without Ctrl they
     * fall through to movement.
     */
    static boolean handleComposerShortcutKey(SettingsScreen screen, KeyEvent event) {
        if (!composerShortcutContextActive(screen, event)) {
            return false;
        }

        ModConfig cfg = WaypointsClient.getConfig();
        // The config is read fresh on every key press. Without a default composition no shortcut
        // is handled.
        LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
        if (cfg == null || comp == null) {
            return false;
        }

        if (handleComposerUndoRedoKey(screen, event, cfg)) {
            return true;
        }
        if (handleComposerEscapeKey(screen, event)) {
            return true;
        }
        if (handleComposerDeleteKey(screen, event, cfg)) {
            return true;
        }
        if (handleComposerTabKey(screen, event, comp)) {
            return true;
        }
        if (handleComposerSelectAllKey(screen, event, comp)) {
            return true;
        }
        if (handleComposerRotateKey(screen, event, cfg, comp)) {
            return true;
        }
        if (handleComposerLayerKey(screen, event, cfg)) {
            return true;
        }
        return handleComposerMoveKey(screen, event, cfg, comp);
    }

    /**
     * Shortcuts are off while search is active, and while a text box or any slider has focus.
     * Those widgets then keep their own keys.
     */
    private static boolean composerShortcutContextActive(SettingsScreen screen, KeyEvent event) {
        return !screen.isSearchActive()
                && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && event != null
                && !(screen.getFocused() instanceof EditBox)
                && !(screen.getFocused() instanceof AbstractSliderButton)
                && !(screen.getFocused() instanceof UiRangeSlider);
    }

    private static boolean handleComposerUndoRedoKey(SettingsScreen screen, KeyEvent event, ModConfig cfg) {
        if (UiInputUtil.isCtrlDown() && event.key() == 29) {
            boolean changed = UiInputUtil.isShiftDown()
                    ? SettingsComposerChangeCoordinator.redo(screen, cfg)
                    : SettingsComposerChangeCoordinator.undo(screen, cfg);
            // The key is consumed even when undo or redo reports no change. The screen is rebuilt
            // only on a change.
            if (changed) {
                screen.init();
            }
            return true;
        }
        return false;
    }

    private static boolean handleComposerEscapeKey(SettingsScreen screen, KeyEvent event) {
        // The first press closes an open context menu. Only a later press clears the selection.
        if (event.key() == 41 && SettingsComposerContextMenu.active(screen)) {
            SettingsComposerContextMenu.close(screen);
            return true;
        }
        if (event.key() == 41 && !screen.composerSelection.isEmpty()) {
            screen.composerSelectClear();
            screen.init();
            return true;
        }
        return false;
    }

    private static boolean handleComposerDeleteKey(SettingsScreen screen, KeyEvent event, ModConfig cfg) {
        if ((event.key() != 76 && event.key() != 42) || screen.composerSelection.isEmpty()) {
            return false;
        }
        // Loops over a copy, so the iteration stays valid even if removing an element also edits
        // composerSelection.
        for (String k : new ArrayList<>(screen.composerSelection)) {
            screen.composerRemoveElement(cfg, k);
        }
        screen.init();
        return true;
    }

    private static boolean handleComposerTabKey(SettingsScreen screen, KeyEvent event, LabelComposition comp) {
        if (event.key() != 43) {
            return false;
        }
        List<String> kinds = screen.composerKinds(comp);
        if (kinds.isEmpty()) {
            return false;
        }
        String primary = screen.composerSelectionPrimary();
        // With no primary selection, or one missing from kinds, the first kind is chosen.
        // Otherwise the index steps forward, or backward with Shift, and wraps. For example, with
        // 3 kinds, index 0 and Shift held: (0 - 1 + 3) % 3 = 2.
        int idx = primary.isEmpty() ? -1 : kinds.indexOf(primary);
        int dir = UiInputUtil.isShiftDown() ? -1 : 1;
        int next = idx < 0 ? 0 : ((idx + dir + kinds.size()) % kinds.size());
        screen.composerSelectSingle(kinds.get(next));
        screen.init();
        return true;
    }

    private static boolean handleComposerSelectAllKey(SettingsScreen screen, KeyEvent event, LabelComposition comp) {
        if (UiInputUtil.isCtrlDown() && event.key() == 4) {
            List<String> kinds = screen.composerKinds(comp);
            screen.composerSelection.clear();
            for (String k : kinds) {
                screen.composerSelection.add(k);
            }
            // The primary kind becomes the first element in the set's iteration order, or empty if
            // there are no kinds.
            screen.composerSelectedKind = screen.composerSelection.isEmpty() ? "" : screen.composerSelection.iterator().next();
            screen.init();
            return true;
        }
        return false;
    }

    private static boolean handleComposerRotateKey(
            SettingsScreen screen,
            KeyEvent event,
            ModConfig cfg,
            LabelComposition comp
    ) {
        if (!UiInputUtil.isCtrlDown() && event.key() == 21 && screen.composerSelectionContains("shape")
                && comp.shape != null) {
            // The rotation is wrapped so that element centers are kept while the shape turns.
            SettingsComposerChangeCoordinator.mutatePreservingCenters(screen, cfg, comp, () -> {
                // Adds 90 degrees and folds the result into 0 to 359. The +360 step keeps negative
                // values positive: starting at -100 gives -10, then 350.
                comp.shape.rotationDeg = ((comp.shape.rotationDeg + 90) % 360 + 360) % 360;
            });
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
            screen.init();
            return true;
        }
        return false;
    }

    private static boolean handleComposerLayerKey(SettingsScreen screen, KeyEvent event, ModConfig cfg) {
        if (screen.composerSelection.isEmpty()) {
            return false;
        }
        boolean bracketLayerKey = !UiInputUtil.isCtrlDown()
                && (event.key() == 47 || event.key() == 48);
        boolean ctrlArrowLayerKey = UiInputUtil.isCtrlDown()
                && (event.key() == 82 || event.key() == 81);
        if (!bracketLayerKey && !ctrlArrowLayerKey) {
            return false;
        }
        // Each bracket-style code and each Ctrl-arrow code maps to either -1 or +1. The direction
        // is then applied to every selected element in turn.
        int dir = bracketLayerKey
                ? (event.key() == 47 ? -1 : 1)
                : (event.key() == 82 ? -1 : 1);
        for (String k : new ArrayList<>(screen.composerSelection)) {
            screen.composerMoveLayer(cfg, k, dir);
        }
        screen.init();
        return true;
    }

    private static boolean handleComposerMoveKey(
            SettingsScreen screen,
            KeyEvent event,
            ModConfig cfg,
            LabelComposition comp
    ) {
        if (UiInputUtil.isCtrlDown()) {
            return false;
        }
        // One world unit per press, or 10 with Shift held.
        float worldStep = UiInputUtil.isShiftDown() ? 10.0f : 1.0f;
        float dx = 0.0f;
        float dy = 0.0f;
        switch (event.key()) {
            case 80 -> dx = -worldStep;
            case 79 -> dx = worldStep;
            case 82 -> dy = -worldStep;
            case 81 -> dy = worldStep;
            default -> {
            }
        }
        // With "Always Center X" on, horizontal movement is dropped. A purely horizontal key then
        // returns false and is not consumed.
        if (cfg.labelStylistAlwaysCenterHorizontally) {
            dx = 0.0f;
        }
        if (dx == 0.0f && dy == 0.0f) {
            return false;
        }
        // With a selection, only the selected elements move. With none, the whole group offset
        // shifts and the element rectangles are recomputed before saving.
        if (!screen.composerSelection.isEmpty()) {
            return screen.moveSelectedComposerElements(cfg, comp, dx, dy);
        }
        comp.groupOffsetX += dx;
        comp.groupOffsetY += dy;
        SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        return true;
    }
}
