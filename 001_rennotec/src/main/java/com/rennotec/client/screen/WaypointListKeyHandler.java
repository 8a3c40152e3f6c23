package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;

/** Key handling for the waypoint list. */
final class WaypointListKeyHandler {
	private WaypointListKeyHandler() {
	}

	/**
	 * Order matters because each consuming check returns at once. Keybind capture, an open
	 * dropdown, the context menu and the draft-exit prompt each take key 41 before anything later
	 * sees it.
	 */
	static boolean keyPressed(WaypointListScreen screen, Minecraft mc, KeyEvent event, Function<KeyEvent, Boolean> superKeyPressed) {
		if (WaypointFolderKeybindCaptureController.handleKey(screen, event)) {
			return true;
		}
		if (event != null && event.key() == 41 && UiDropdown.isAnyMenuOpen()) {
			UiDropdown.closeAnyMenu();
			return true;
		}
		// Esc closes context menu without closing the whole manage screen.
		if (event != null && event.key() == 41 && screen.contextMenuOpen) {
			screen.closeContextMenu();
			return true;
		}
		// With nothing selected and a create draft in progress, this opens an exit confirmation
		// instead of letting default handling run.
		if (event != null && event.key() == 41 && screen.selected == null && screen.isCreateDraftInProgress() && mc != null) {
			ScreenPopupHost.open(screen, new CreateExitConfirmScreen(screen));
			return true;
		}
		// Intercept Ctrl+V when a coordinate field is focused — handle regardless of what getFocused() returns.
		if (event != null && UiInputUtil.isCtrlDown() && event.key() == 25
			&& WaypointListCoordinateFields.focusedCoordinateFieldExists(screen)) {
			return WaypointListCoordinateFields.tryPasteIntoFocusedCoordinateField(screen);
		}
		// When a text field is focused, let it handle the key first; the Ctrl shortcuts below still run if it declines.
		if (screen.getFocused() instanceof EditBox) {
			if (superKeyPressed.apply(event)) {
				return true;
			}
		}
		if (event != null && UiInputUtil.isCtrlDown()) {
			// Coords paste first, then import paste.
			if (event.key() == 25) {
				if (screen.tryPasteCoordsIntoCreateDraftFromClipboard()) {
					return true;
				}
				if (screen.tryPasteCoordsIntoSelectedNormalFromClipboard()) {
					return true;
				}
				// Import paste is tried last and only without text focus. Both coordinate pastes
				// are attempted even when a field has focus.
				if (!screen.isAnyTextInputFocused() && screen.tryPasteImportFromClipboard()) {
					return true;
				}
			}
			if (!screen.isAnyTextInputFocused()) {
				if (event.key() == 4) {
					screen.selectAllInScope();
					return true;
				}
				if (event.key() == 27 && screen.cutSelectionToClipboard()) {
					return true;
				}
				if (event.key() == 6 && screen.copySelectionToClipboard()) {
					return true;
				}
				if (event.key() == 29) {
					// One undo/redo step per Ctrl chord.
					if (!screen.undoRedoHeld) {
						screen.undoRedoHeld = true;
						if (UiInputUtil.isShiftDown()) {
							screen.redo();
						} else {
							screen.undo();
						}
					}
					return true;
				}
			}
		}
		// Only consume the key if the default handling accepts it; otherwise keep falling through.
		if (superKeyPressed.apply(event)) {
			return true;
		}
		// Delete removes the selected waypoints.
		if (event != null && event.key() == 76) {
			// Multi-selection takes precedence over the single selection. With neither, an empty
			// list is passed and the key is still consumed.
			List<com.rennotec.client.Waypoint> sel = !screen.multiSelectedIds.isEmpty()
				? WaypointMultiActionService.selectedWaypoints(screen.multiSelectedIds, WaypointsClient.waypointManager, screen.listEntries)
				: (screen.selected != null ? List.of(screen.selected) : List.of());
			screen.deleteSelection(sel);
			return true;
		}
		return false;
	}
}
