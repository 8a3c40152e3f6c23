/*
 * Connects the waypoint list screen to the clipboard, coordinate-paste and dimension-conversion
 * services. Each method gathers the screen's selection, fields and screen methods (as callbacks
 * for toasts, lock checks, undo, dirty marking and refreshes) and hands them to a service. Cutting
 * first expands the selection as deletion would, checks it against the mutation policy, then
 * delegates with a lazy payload builder and a delete callback. Copying to a converted dimension
 * can then switch the whole screen to the target dimension and reset its list state.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointClipboardSelectionService;

import java.util.List;

final class WaypointListClipboardDimensionActions {
    private WaypointListClipboardDimensionActions() {
    }

    /**
     * Passes whether any ids are multi-selected, the waypoints resolved from those ids, and the
     * single selection; WaypointClipboardActions chooses between them.
     */
    static List<Waypoint> currentSelection(WaypointListScreen screen) {
        return WaypointClipboardActions.currentSelection(
                !screen.multiSelectedIds.isEmpty(),
                WaypointMultiActionService.selectedWaypoints(
                        screen.multiSelectedIds,
                        WaypointsClient.waypointManager,
                        screen.listEntries),
                screen.selected);
    }

    /**
     * Returns null when there is no client or the selection is empty, so callers treat null as
     * nothing to copy.
     */
    static WaypointClipboardSelectionService.Payload buildClipboardPayload(WaypointListScreen screen) {
        if (screen.minecraftClient() == null) {
            return null;
        }
        List<Waypoint> selection = currentSelection(screen);
        if (selection.isEmpty()) {
            return null;
        }
        return WaypointClipboardActions.buildPayload(selection, WaypointsClient.waypointManager);
    }

    /**
     * Also passes a callback that clears any pending cut state.
     */
    static boolean copySelectionToClipboard(WaypointListScreen screen) {
        return WaypointClipboardActions.copySelectionToClipboard(
                screen.minecraftClient(),
                buildClipboardPayload(screen),
                () -> clearPendingCutClipboard(screen),
                screen::showStatusToast);
    }

    /**
     * The permission check runs on the expanded set, so everything deletion would take along with
     * the selection is checked too. A refusal is toasted and returns false. The payload is built
     * only when the service asks for it through the supplier.
     */
    static boolean cutSelectionToClipboard(WaypointListScreen screen) {
        List<Waypoint> selection = currentSelection(screen);
        if (selection.isEmpty()) {
            return false;
        }
        List<Waypoint> expanded = WaypointListDeleteActions.expandSelectionForDeletion(selection);
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canCut(
                WaypointsClient.waypointManager,
                expanded);
        if (!permission.allowed()) {
            screen.showStatusToast(permission.reason());
            return false;
        }
        return WaypointClipboardActions.cutSelectionToClipboard(
                screen.minecraftClient(),
                selection,
                expanded,
                () -> buildClipboardPayload(screen),
                () -> clearPendingCutClipboard(screen),
                toDelete -> WaypointListDeleteActions.deleteSelectionInternal(screen, toDelete),
                screen::showStatusToast);
    }

    /**
     * Clears both the pending cut payload and the set of ids that go with it.
     */
    static void clearPendingCutClipboard(WaypointListScreen screen) {
        screen.pendingCutClipboard = null;
        screen.pendingCutIds.clear();
    }

    static void copySelectedCoordsToClipboard(WaypointListScreen screen) {
        WaypointClipboardCoordinateActions.copySelectedCoords(
                screen.minecraftClient(),
                screen.selected,
                screen.multiSelectedIds.size(),
                screen::readPosFromFields,
                WaypointsClient.waypointManager,
                screen::showStatusToast);
    }

    static boolean tryPasteCoordsIntoCreateDraftFromClipboard(WaypointListScreen screen) {
        return WaypointClipboardCoordinateActions.pasteIntoCreateDraft(
                screen.minecraftClient(),
                screen.selected,
                screen.nameField,
                screen.xField,
                screen.yField,
                screen.zField,
                WaypointsClient.waypointManager,
                value -> screen.suppressFieldUpdates = value,
                screen::updateActionButtons,
                screen::showStatusToast);
    }

    /**
     * The lock check, the undo push under "paste-coords" and dirty marking are passed as
     * callbacks. The service also gets a setter for screen.suppressFieldUpdates and the
     * list-rebuild hook.
     */
    static boolean tryPasteCoordsIntoSelectedNormalFromClipboard(WaypointListScreen screen) {
        return WaypointClipboardCoordinateActions.pasteIntoSelectedNormal(
                screen.minecraftClient(),
                screen.selected,
                screen.multiSelectedIds.size(),
                screen::isSelectedLockedIncludingContainers,
                () -> screen.lockedEditTooltip().getString(),
                screen.nameField,
                screen.xField,
                screen.yField,
                screen.zField,
                WaypointsClient.waypointManager,
                () -> screen.pushUndoStateForEditIfNeeded("paste-coords"),
                screen::markDirty,
                value -> screen.suppressFieldUpdates = value,
                screen::updateActionButtons,
                screen::rebuildList,
                screen::showStatusToast);
    }

    static boolean tryPasteImportFromClipboard(WaypointListScreen screen) {
        return WaypointClipboardImportActions.tryPasteImportFromClipboard(screen);
    }

    /**
     * Uses the menu's dimension override when set, otherwise the active dimension reported by
     * WaypointsClient.
     */
    static DimensionOption getMenuDimensionForActions(WaypointListScreen screen) {
        if (screen.menuDimension != null) {
            return screen.menuDimension;
        }
        return DimensionOption.fromDimensionId(WaypointsClient.getActiveDimensionId());
    }

    /**
     * The target is decided from the waypoint, the current dimension and the menu dimension used
     * for actions.
     */
    static DimensionOption conversionTargetForWaypoint(WaypointListScreen screen, Waypoint waypoint) {
        return WaypointDimensionCopyService.conversionTargetForWaypoint(
                waypoint,
                DimensionOption.fromDimensionId(WaypointsClient.getCurrentDimensionId()),
                getMenuDimensionForActions(screen));
    }

    static String conversionLabelForWaypoint(WaypointListScreen screen, Waypoint waypoint) {
        return WaypointDimensionCopyService.conversionLabelForWaypoint(
                waypoint,
                DimensionOption.fromDimensionId(WaypointsClient.getCurrentDimensionId()),
                getMenuDimensionForActions(screen));
    }

    static String copyWaypointToConvertedDimension(WaypointListScreen screen,
                                                   Waypoint waypoint,
                                                   DimensionOption targetDimension) {
        return WaypointDimensionCopyService.copyWaypointToConvertedDimension(
                waypoint,
                targetDimension,
                WaypointsClient.waypointManager,
                WaypointsClient.getCurrentWorldId(),
                screen::showStatusToast);
    }

    /**
     * Does nothing if the copy returns null. On success it switches the menu to the target
     * dimension, stores that as the override in WaypointsClient, and updates the dimension button.
     */
    static void copyWaypointToConvertedDimensionAndNavigate(WaypointListScreen screen,
                                                            Waypoint waypoint,
                                                            DimensionOption targetDimension) {
        String convertedId = copyWaypointToConvertedDimension(screen, waypoint, targetDimension);
        if (convertedId == null) {
            return;
        }

        screen.menuDimension = targetDimension;
        WaypointsClient.setWaypointMenuDimensionOverride(targetDimension.dimensionId);
        if (screen.dimensionButton != null) {
            screen.dimensionButton.setValue(targetDimension);
        }
        // Fold state and navigation are reloaded only after menuDimension is set, since both are
        // read for the current context.
        screen.contextMenuOpen = false;
        screen.loadFoldedGroupsForCurrentContext();
        screen.loadFoldedFoldersForCurrentContext();
        screen.navState = WaypointsClient.getWaypointMenuNavigationForCurrentContext();
        if (screen.backButton != null) {
            screen.backButton.active = screen.navState != null && screen.navState.canGoBack();
        }
        screen.updateFolderToggleButtonState();
        screen.listScroll = 0.0;
        screen.detailsScroll = 0.0;
        // Selection, snapshot and dirty flag are cleared before enterCreateMode, so the screen
        // opens on a blank draft in the new dimension.
        screen.clearMultiSelection();
        screen.selected = null;
        screen.selectedSnapshot = null;
        screen.dirty = false;
        screen.enterCreateMode(true);
        screen.applySearchFilter();
        screen.rebuildList();
        screen.updateActionButtons();
        // Records the new waypoint's id with the current time in the screen's highlight fields
        // after the list is rebuilt.
        screen.lastDimConvertHighlightAtMs = System.currentTimeMillis();
        screen.lastDimConvertHighlightId = convertedId;
    }
}
