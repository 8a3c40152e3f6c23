/*
 * Implements undo and redo for the waypoint list screen as static helpers that read and write the
 * screen's fields directly. A restored snapshot supplies the manager's waypoints, clumps, groups
 * and folders, plus the selection, scroll offsets and search text. Pushes go through
 * WaypointUndoStackModel onto the screen's stacks. Undo and redo first compare the top entry's
 * external revision with WaypointDataRevision; on a mismatch both stacks are cleared and
 * persisted. Otherwise they hand the stack model a snapshot of the current screen and restore the
 * state it returns. editUndoKey and editUndoCaptured let a run of edits push a single snapshot.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointDataRevision;

final class WaypointListUndoController {
    private WaypointListUndoController() {
    }

    static void pushUndoState(WaypointListScreen screen) {
        WaypointListUndoController.pushUndoState(screen, WaypointListUndoController.captureUndoState(screen));
    }

    static void pushUndoState(WaypointListScreen screen, UndoState state) {
        WaypointUndoStackModel.push(screen.undoStack, screen.redoStack, state, 50);
    }

    /**
     * The stack model first updates the key and captured flag from the incoming key. The pre-edit
     * state is pushed only when it reports not captured, and then the flag is set. Undo and redo
     * clear the flag, so the next edit pushes again.
     */
    static void pushUndoStateForEditIfNeeded(WaypointListScreen screen, String key) {
        WaypointUndoStackModel.EditCaptureState capture = WaypointUndoStackModel.updateEditCapture(
                screen.editUndoKey,
                screen.editUndoCaptured,
                key
        );
        screen.editUndoKey = capture.key();
        screen.editUndoCaptured = capture.captured();
        if (screen.editUndoCaptured) {
            return;
        }
        WaypointListUndoController.pushUndoState(screen);
        screen.editUndoCaptured = true;
    }

    static void undo(WaypointListScreen screen) {
        if (screen.undoStack.isEmpty()) {
            return;
        }
        // When the top entry's revision differs from the current one, the whole history is dropped
        // and nothing is restored.
        if (!WaypointListUndoController.hasCurrentExternalRevision(screen.undoStack.peek())) {
            WaypointListUndoController.discardStaleHistory(screen);
            return;
        }

        // A null target from the stack model leaves the screen as it is.
        UndoState state = WaypointUndoStackModel.undoTarget(
                screen.undoStack,
                screen.redoStack,
                WaypointListUndoController.captureUndoState(screen)
        );
        if (state == null) {
            return;
        }
        WaypointListUndoController.restoreUndoState(screen, state);
        screen.editUndoCaptured = false;
    }

    static void redo(WaypointListScreen screen) {
        if (screen.redoStack.isEmpty()) {
            return;
        }
        if (!WaypointListUndoController.hasCurrentExternalRevision(screen.redoStack.peek())) {
            WaypointListUndoController.discardStaleHistory(screen);
            return;
        }

        UndoState state = WaypointUndoStackModel.redoTarget(
                screen.undoStack,
                screen.redoStack,
                WaypointListUndoController.captureUndoState(screen),
                50
        );
        if (state == null) {
            return;
        }
        WaypointListUndoController.restoreUndoState(screen, state);
        screen.editUndoCaptured = false;
    }

    static boolean hasCurrentExternalRevision(UndoState state) {
        // A null state never matches, so it is treated like a stale one.
        return state != null && state.externalRevision == WaypointDataRevision.externalRevision();
    }

    private static void discardStaleHistory(WaypointListScreen screen) {
        screen.undoStack.clear();
        screen.redoStack.clear();
        // Persists the emptied stacks, then shows the user a toast saying why the history
        // disappeared.
        WaypointUndoHistoryStore.persistCurrent(screen.undoStack, screen.redoStack);
        screen.showStatusToast("Undo history cleared because shared waypoints changed.");
    }

    static UndoState captureUndoState(WaypointListScreen screen) {
        String selectedId = screen.selected != null ? screen.selected.getId() : null;
        // A missing search box is recorded as empty search text.
        String search = screen.searchBox != null ? screen.searchBox.getValue() : "";
        return WaypointUndoSnapshotService.capture(
                WaypointsClient.waypointManager,
                selectedId,
                screen.multiSelectedIds,
                screen.listScroll,
                screen.detailsScroll,
                search
        );
    }

    /**
     * Order matters here. Menus close before the data is replaced, and the search filter is
     * reapplied before the list is rebuilt. The scroll is clamped only after the rebuild, because
     * the content height comes from the new rows.
     */
    static void restoreUndoState(WaypointListScreen screen, UndoState state) {
        if (state == null) {
            return;
        }
        screen.closeContextMenu();
        UiDropdown.closeAnyMenu();

        WaypointsClient.waypointManager.replaceAll(
                state.waypoints,
                state.clumpsById,
                state.groupsById,
                state.foldersById
        );
        WaypointsClient.saveWaypoints();

        screen.listScroll = state.listScroll;
        screen.detailsScroll = state.detailsScroll;
        if (screen.searchBox != null) {
            screen.searchBox.setValue(state.searchText != null ? state.searchText : "");
        }
        screen.applySearchFilter();

        screen.rebuildList();
        // Height is rows times spacing minus one trailing gap. For example, 10 rows at spacing 20
        // with gap 2 give 198, and an empty list gives 0.
        int contentHeight = screen.listEntries.isEmpty() ? 0 : screen.listEntries.size() * screen.listSpacing - screen.listRowGap;
        screen.listScroll = screen.clampListScroll(screen.listScroll, contentHeight);

        screen.multiSelectedIds.clear();
        if (state.multiSelectedIds != null) {
            screen.multiSelectedIds.addAll(state.multiSelectedIds);
        }

        // A selected id that no longer resolves, or no selected id at all, puts the screen into
        // create mode.
        if (state.selectedId != null) {
            Waypoint wp = WaypointsClient.waypointManager.getById(state.selectedId);
            if (wp != null) {
                screen.selectWaypoint(wp);
            } else {
                screen.enterCreateMode(true);
            }
        } else {
            screen.enterCreateMode(true);
        }

        // Runs after the selection is restored, so it works against the rebuilt rows.
        WaypointListSelectionController.reconcileVisibleSelection(screen);

        screen.updateActionButtons();
        screen.requestRefresh();
    }
}
