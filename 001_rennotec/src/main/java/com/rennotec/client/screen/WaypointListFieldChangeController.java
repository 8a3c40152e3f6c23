/*
 * Handles edits to the name and coordinate text fields of the waypoint list screen. A change is
 * written into the selected waypoint or into every waypoint of a bulk selection; with nothing
 * selected, it only marks the create draft as touched. Each real change records undo state before
 * mutating, then the handler calls markDirty and updateActionButtons. suppressFieldUpdates guards
 * against re-entry: it is raised while the handlers rewrite field text, so the change callbacks
 * that rewrite triggers return at once.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.sharing.PartyPersonalFolderService;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

final class WaypointListFieldChangeController {
  private WaypointListFieldChangeController() {
  }

  static void onNameFieldChanged(WaypointListScreen screen, String value) {
    if (screen.suppressFieldUpdates) {
      return;
    }
    List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
    // Bulk mode takes priority over any single selection.
    if (!bulkSelection.isEmpty() && screen.currentBulkEditCollection() != null) {
      applyBulkNameFieldChange(screen, value, bulkSelection);
      return;
    }
    // The draft only becomes touched on a non-blank name; clearing the field never resets the
    // flag.
    if (screen.selected == null && value != null && !value.isBlank()) {
      screen.createDraftTouched = true;
    }
    if (screen.selected != null) {
      applySelectedNameFieldChange(screen, value);
    }
    screen.updateActionButtons();
  }

  private static void applyBulkNameFieldChange(
      WaypointListScreen screen,
      String value,
      List<Waypoint> bulkSelection) {
    String nextName = value != null ? value.trim() : "";
    // A locked selection, or one that includes the current party's personal folder, rejects the
    // edit and resyncs the field to the existing names.
    if (screen.isCurrentEditLocked()
        || bulkSelection.stream().anyMatch(waypoint -> PartyPersonalFolderService
        .isCurrentPartyPersonalFolder(WaypointsClient.waypointManager, waypoint))) {
      WaypointListDetailsStateController.syncBulkNameField(screen);
      screen.updateActionButtons();
      return;
    }
    boolean changed = false;
    // The scan looks for any waypoint whose name differs from the trimmed value. If " Base " is
    // typed and every name is already "Base", no undo entry is recorded and nothing is marked
    // dirty.
    for (Waypoint waypoint : bulkSelection) {
      if (waypoint == null) {
        continue;
      }
      String priorName = waypoint.getName() != null ? waypoint.getName() : "";
      if (!nextName.equals(priorName)) {
        changed = true;
        break;
      }
    }
    if (changed) {
      screen.pushUndoStateForEditIfNeeded("bulk-name");
      for (Waypoint waypoint : bulkSelection) {
        if (waypoint == null) {
          continue;
        }
        waypoint.setName(nextName);
        // Changing a clump's name flags the clump display names for recomputation.
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
          WaypointsClient.waypointManager.markClumpDisplayNamesDirty();
        }
      }
      screen.markDirty();
      refreshListAfterNameEditIfNeeded(screen);
    }
    screen.updateActionButtons();
  }

  private static void applySelectedNameFieldChange(WaypointListScreen screen, String value) {
    String nextName = value != null ? value.trim() : "";
    String priorName = screen.selected.getName() != null ? screen.selected.getName() : "";
    if (screen.isSelectedLockedIncludingContainers()
        || PartyPersonalFolderService.isCurrentPartyPersonalFolder(
        WaypointsClient.waypointManager, screen.selected)) {
      // The field is reset only when its raw text differs from the stored name; raising
      // suppression keeps setValue from re-entering this handler.
      if (screen.nameField != null && !Objects.equals(value, priorName)) {
        screen.suppressFieldUpdates = true;
        screen.nameField.setValue(priorName);
        screen.suppressFieldUpdates = false;
      }
      screen.updateActionButtons();
      return;
    }
    // Names are compared after trimming, so a trailing space alone records no undo step.
    if (!nextName.equals(priorName)) {
      screen.pushUndoStateForEditIfNeeded("name");
      screen.selected.setName(nextName);
    }
    if (screen.selected.getType() == Waypoint.Type.CLUMP) {
      WaypointsClient.waypointManager.markClumpDisplayNamesDirty();
    }
    screen.markDirty();
    refreshListAfterNameEditIfNeeded(screen);
  }

  /**
   * The list is re-filtered and rebuilt only when shouldRefreshAfterNameEdit reports that the sort
   * order or search text depends on names. The selection is then reconciled against the rebuilt
   * visible rows.
   */
  static void refreshListAfterNameEditIfNeeded(WaypointListScreen screen) {
    if (WaypointListSearchListModel.shouldRefreshAfterNameEdit(
        screen.currentSortOrder(),
        screen.searchBox != null ? screen.searchBox.getValue() : null)) {
      screen.applySearchFilter();
      screen.rebuildList();
      WaypointListSelectionController.reconcileVisibleSelection(screen);
    }
  }

  static void onCoordsChanged(WaypointListScreen screen) {
    if (screen.suppressFieldUpdates) {
      return;
    }
    if (screen.selected == null) {
      // The draft counts as touched once any of the three coordinate fields is non-blank.
      boolean anyCoords = (screen.xField != null && !screen.xField.getValue().isBlank())
          || (screen.yField != null && !screen.yField.getValue().isBlank())
          || (screen.zField != null && !screen.zField.getValue().isBlank());
      if (anyCoords) {
        screen.createDraftTouched = true;
      }
      screen.updateActionButtons();
      return;
    }
    // Only NORMAL waypoints take coordinate edits here; other types just refresh the buttons.
    if (screen.selected == null || screen.selected.getType() != Waypoint.Type.NORMAL) {
      screen.updateActionButtons();
      return;
    }
    // When locked, the fields are rewritten from the stored position, with Y showing the dynamic
    // label when dynamic Y is on.
    if (screen.isSelectedLockedIncludingContainers()) {
      screen.suppressFieldUpdates = true;
      if (screen.xField != null) {
        screen.xField.setValue(Integer.toString(screen.selected.getX()));
      }
      if (screen.yField != null) {
        screen.yField.setValue(screen.selected.isDynamicY()
            ? screen.selected.getDynamicYLabel()
            : Integer.toString(screen.selected.getY()));
      }
      if (screen.zField != null) {
        screen.zField.setValue(Integer.toString(screen.selected.getZ()));
      }
      screen.suppressFieldUpdates = false;
      screen.updateActionButtons();
      return;
    }
    boolean dynamicY = WaypointListCoordinateFields.isDynamicYValue(screen.yField);
    double dynamicYOffset = dynamicY
        ? WaypointListCoordinateFields.dynamicYOffset(screen.yField)
        : 0.0D;
    BlockPos newPos = screen.readPosFromFields();
    // A null result from readPosFromFields leaves the waypoint untouched.
    if (newPos == null) {
      screen.updateActionButtons();
      return;
    }
    Waypoint occupied = WaypointsClient.waypointManager.getWaypointAt(newPos);
    // A position held by another waypoint is refused without feedback, while the waypoint's own
    // position is accepted.
    if (occupied != null && !occupied.getId().equals(screen.selected.getId())) {
      screen.updateActionButtons();
      return;
    }
    // An undo step is recorded only when the position, the dynamic-Y flag or the exact offset
    // (compared with Double.compare) changed.
    if (!newPos.equals(screen.selected.getPosition())
        || screen.selected.isDynamicY() != dynamicY
        || Double.compare(screen.selected.getDynamicYOffset(), dynamicYOffset) != 0) {
      screen.pushUndoStateForEditIfNeeded("coords");
      screen.selected.setPosition(newPos);
      screen.selected.setDynamicY(dynamicY);
      screen.selected.setDynamicYOffset(dynamicYOffset);
    }
    screen.markDirty();
    screen.updateActionButtons();
  }
}
