/*
 * Routes settings-screen key presses through an ordered chain of handlers, where the first one to
 * return true consumes the event. The order sets precedence: the embedded preset library, import
 * modal, preset rename, template rename, keybind capture, Escape for dropdowns, stylist Enter,
 * search Enter, composer shortcuts, undo/redo, and then the fallback.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;

final class SettingsKeyboardHandler {
    private SettingsKeyboardHandler() {
    }

    static boolean keyPressed(SettingsScreen screen, KeyEvent event, Function<KeyEvent, Boolean> fallback) {
        if (SettingsPageRouter.showingEmbeddedPresetLibrary(screen)
                && screen.embeddedPresetLibrary != null
                && screen.embeddedPresetLibrary.keyPressed(event)) {
            return true;
        }
        if (SettingsTemplatesPage.handleImportModalKey(screen, event)) return true;
        if (handleComposerPresetRenameKey(screen, event)) return true;
        if (SettingsTemplatesPage.handleInlineRenameKey(screen, event)) return true;
        // Capture comes before the Escape handler, so Escape unbinds the mapping instead of
        // closing a dropdown. Its result is returned directly, so capture consumes every key.
        if (SettingsKeybindCaptureController.active(screen)) {
            return SettingsKeybindCaptureController.handleKey(screen, event);
        }
        if (handleGlobalEscapeKey(screen, event)) return true;
        if (handleStylistEditBoxEnterKey(screen, event)) return true;
        if (handleSearchEnterKey(screen, event)) return true;
        if (SettingsComposerKeyboardHandler.handleComposerShortcutKey(screen, event)) return true;
        if (handleConfigUndoRedoKey(screen, event)) return true;
        return fallback.apply(event);
    }

    // Key codes used here: 40 Enter, 88 keypad Enter, 41 Escape, 29 Z, 28 Y.
    private static boolean handleComposerPresetRenameKey(SettingsScreen screen, KeyEvent event) {
        // While renaming, Enter commits the new name and Escape cancels it; other keys fall
        // through.
        if (!screen.composerPresetRenameActive || event == null) return false;
        if (event.key() == 40 || event.key() == 88) {
            screen.composerExitPresetRename(true);
            return true;
        }
        if (event.key() == 41) {
            screen.composerExitPresetRename(false);
            return true;
        }
        return false;
    }

    /**
     * Escape is consumed only when a dropdown is open; otherwise it falls through to later
     * handlers and the fallback.
     */
    private static boolean handleGlobalEscapeKey(SettingsScreen screen, KeyEvent event) {
        if (event == null || event.key() != 41) return false;
        if (UiDropdown.isAnyMenuOpen()) {
            UiDropdown.closeAnyMenu();
            return true;
        }
        return false;
    }

    /**
     * On the stylist page outside search, Enter or keypad Enter removes focus from a focused
     * EditBox.
     */
    private static boolean handleStylistEditBoxEnterKey(SettingsScreen screen, KeyEvent event) {
        if (screen.isSearchActive()
                || screen.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                || event == null
                || (event.key() != 40
                && event.key() != 88)) {
            return false;
        }
        if (screen.getFocused() instanceof EditBox box) {
            box.setFocused(false);
            screen.setFocused(null);
            return true;
        }
        return false;
    }

    /**
     * Enter opens the first cached search result. Keypad Enter and an empty result list fall
     * through.
     */
    private static boolean handleSearchEnterKey(SettingsScreen screen, KeyEvent event) {
        List<SettingsSearchResult> cachedResults = screen.searchState.cachedResults();
        if (!screen.isSearchActive() || event == null
                || event.key() != 40
                || cachedResults.isEmpty()) {
            return false;
        }
        SettingsSearchCoordinator.openResult(screen, cachedResults.get(0).entry());
        return true;
    }

    /**
     * Ctrl+Z undoes, Ctrl+Shift+Z or Ctrl+Y redoes. This is off during search and on the stylist
     * page, and a false result from the undo model lets the key fall through.
     */
    private static boolean handleConfigUndoRedoKey(SettingsScreen screen, KeyEvent event) {
        if (screen == null || event == null) return false;
        if (screen.isSearchActive() || screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) return false;
        if (!UiInputUtil.isCtrlDown()) return false;
        if (event.key() == 29) {
            return UiInputUtil.isShiftDown()
                    ? SettingsConfigUndoModel.redo(screen)
                    : SettingsConfigUndoModel.undo(screen);
        }
        if (event.key() == 28) {
            return SettingsConfigUndoModel.redo(screen);
        }
        return false;
    }

    static boolean moveSelectedComposerElements(SettingsScreen screen, ModConfig cfg, LabelComposition comp, float dx, float dy) {
        return SettingsComposerTransformModel.moveSelectedElements(screen, cfg, comp, dx, dy);
    }
}
